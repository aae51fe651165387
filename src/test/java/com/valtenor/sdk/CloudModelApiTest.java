/*
 * Exercises the SDK's model objects (account, person, team, site, app, category, beacon, pack and
 * insights) against the API the test host serves. Each test starts the SDK with startVerified,
 * logIn or seededTeam, calls a model method with a recording callback from Calls, then blocks on
 * calls.await for the expected callback method by name. Results are compared with literal seeded
 * names or with what the API holds, read through held. Calls.await removes each call it takes, so
 * one callback can be reused and successive awaits of the same name match successive answers in
 * order. An onDidFailWithError that arrives first makes the await throw.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import standin.beacon.BeaconStandIn;

/** The calls an app makes on the model objects, answered by the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudModelApiTest {
    @Rule
    public final SdkTestHost host = new SdkTestHost();
    /**
     * Field initializers run in declaration order, so host is already set when Calls captures it
     * here; declared above host, Calls would receive null.
     */
    private final Calls calls = new Calls(host);

    /**
     * Starts the SDK on the seeded app token and blocks in waitUntilPurring, so every later model
     * call in a test runs on a started SDK.
     */
    private void startVerified() {
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
    }

    /**
     * Builds on startVerified, so a test calls only this and not both. The logged-in person is the
     * first argument of onDidLogInPerson.
     */
    private BCPerson logIn() {
        startVerified();
        ValteNorSDK.setCredentialsWithUserName("mara.quill", "tide-lamp-42");
        BCAccountManager.getInstance().verifyCredentials(calls.of(BCAccountManagerCallback.class));
        return (BCPerson) calls.await("onDidLogInPerson")[0];
    }

    /**
     * The lookup by ID reads the person's team cache, so it comes only after onDidLoadTeams has
     * been awaited; earlier it could find nothing.
     */
    private BCTeam seededTeam() {
        BCPerson person = logIn();
        person.getTeams(false, calls.of(BCPersonCallback.class));
        calls.await("onDidLoadTeams");
        return person.getCachedTeamWithTeamID("team-1");
    }

    /** The person's new team "Night Tours", as the server made it. */
    private BCTeam nightTours(BCPerson person) {
        // The draft carries only a name. The team returned is the one handed to onDidCreateTeam,
        // so it holds whatever the server set, such as its team ID.
        BCTeam draft = new BCTeam();
        draft.setName("Night Tours");
        person.createTeam(draft, calls.of(BCPersonCallback.class));
        return (BCTeam) calls.await("onDidCreateTeam")[0];
    }

    /** A site of the app, as synced: the app's getSites asks only for what changed since the last sync. */
    private BCSite appSite(String name) {
        // Loads the app's sites, then picks from the cached list by exact name. If no site has
        // that name, findFirst().get() throws and the test fails there.
        BCAppApi app = (BCAppApi) ValteNorSDK.getCurrentApp();
        app.getSites(false, calls.of(BCAppCallback.class));
        calls.await("onDidLoadSites");
        return ((List<BCSite>) app.getCachedSites()).stream().filter(s -> s.getName().equals(name)).findFirst().get();
    }

    private BCBeaconInternal appBeacon(String id) {
        ((BCAppApi) ValteNorSDK.getCurrentApp()).getBeacons(false, calls.of(BCAppCallback.class));
        // Unlike appSite, this reads the list passed to onDidLoadBeacons, not a cache.
        return this.<BCBeaconInternal>list("onDidLoadBeacons").stream().filter(b -> b.getBeaconID().equals(id)).findFirst().get();
    }

    /** The list the awaited callback method was given. */
    @SuppressWarnings("unchecked")
    private <T> List<T> list(String method) {
        // Unchecked cast of the callback's first argument; a wrong element type surfaces only
        // later, where an element is used.
        return (List<T>) calls.await(method)[0];
    }

    private static <T> List<String> each(List<T> items, Function<T, String> field) {
        // Keeps the input order, so a comparison with held also checks that the SDK delivers items
        // in the order the API holds them.
        return items.stream().map(field).collect(Collectors.toList());
    }

    private static List<String> sorted(List<String> items) {
        // Used where delivery order is not part of what is checked, such as beacons or sites
        // merged from several pages.
        return items.stream().sorted().collect(Collectors.toList());
    }

    /** The field of each object of a kind the stand-in holds. */
    private List<String> held(String kind, String field) {
        // Reads the named field of every record of that kind, in the API's own order. A record
        // lacking the field makes get return null and the call fail.
        return host.api.objects(kind).stream().map(o -> o.get(field).getAsString()).collect(Collectors.toList());
    }

    /** A pack as an app receives one, in a parcel that carries its claim code. */
    private static BCPack pack(String claimCode) {
        // Builds a pack from a parcel rather than a constructor. The writes must match the order
        // in which BCPack.CREATOR reads: a null string, a null typed array, the claim code, then
        // four null parcelables. Only the claim code is set.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(null);
        parcel.writeTypedArray(null, 0);
        parcel.writeString(claimCode);
        for (int i = 0; i < 4; i++) {
            parcel.writeParcelable(null, 0);
        }
        // Rewinds to the start; without this the CREATOR would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        return BCPack.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void accountLogsInLoadsTheLookupListsAndLogsOffBackToTheAppToken() {
        BCPerson person = logIn();
        BCAccountManager account = BCAccountManager.getInstance();
        assertEquals("person-1", person.getPersonID());
        assertTrue(account.isLoggedIn());
        assertSame(person, account.getLoggedInPerson());

        // These loads take no callback, so completion is detected by polling below. Platform types
        // and site access types are not requested here, yet the wait needs them too.
        account.loadBeaconModes();
        account.loadBeaconLoudnesses();
        account.loadTargetSpeeds();
        host.waitUntil("lookup lists loaded", () -> account.getPlatformTypes() != null && account.getSiteAccessTypes() != null
                && account.getBeaconModes() != null && account.getBeaconLoudnesses() != null && account.getTargetSpeeds() != null);
        // Each lookup list must match the API's records name by name and in the same order.
        assertEquals(held("platformTypes", "name"), each((List<BCPlatformType>) account.getPlatformTypes(), BCPlatformType::getName));
        assertEquals(held("siteAccessTypes", "name"), each((List<BCSiteAccessType>) account.getSiteAccessTypes(), BCSiteAccessType::getName));
        assertEquals(held("beaconModes", "name"), each((List<BCBeaconMode>) account.getBeaconModes(), BCBeaconMode::getName));
        assertEquals(held("beaconLoudnesses", "name"), each((List<BCBeaconLoudness>) account.getBeaconLoudnesses(), BCBeaconLoudness::getName));
        assertEquals(held("targetSpeeds", "name"), each((List<BCTargetSpeed>) account.getTargetSpeeds(), BCTargetSpeed::getName));

        // After logging off, loading an app site must still succeed and the service must keep
        // running, which shows API calls fall back to the app token.
        account.logOff(calls.of(BCAccountManagerCallback.class));
        calls.await("onDidLogOff");
        assertFalse(account.isLoggedIn());
        appSite("North Hall");
        assertTrue("still purring on the app token", ValteNorSDKService.isRunning());
    }

    @Test
    public void personListsCreatesAndDeletesTeams() {
        BCPerson person = logIn();
        BCTeam created = nightTours(person);
        assertTrue(person.canDeleteTeam(created));

        person.getTeams(false, calls.of(BCPersonCallback.class));
        // The person's teams come back with the seeded team first and the newly created one
        // second.
        assertEquals(List.of("Harbour Lights Museum", "Night Tours"), each(this.<BCTeam>list("onDidLoadTeams"), BCTeam::getName));

        person.deleteTeam(created, calls.of(BCPersonCallback.class));
        calls.await("onDidDeleteTeam");
        // The deletion is checked twice: in the person's own cache and in the records the API
        // holds.
        assertEquals(List.of("Harbour Lights Museum"), each((List<BCTeam>) person.getAllCachedTeams(), BCTeam::getName));
        assertEquals(List.of("Harbour Lights Museum"), held("teams", "name"));
    }

    @Test
    public void teamLoadsWhatItHoldsPageByPage() {
        BCTeam team = seededTeam();
        // With one item per page, every list below spans several pages, so each delivered list is
        // a merge of pages. The single callback can be reused because each await consumes the call
        // it matches.
        host.api.setPageSize(1);
        BCTeamCallback cb = calls.of(BCTeamCallback.class);
        team.getApps(false, cb);
        assertEquals(held("apps", "name"), each(this.<BCApp>list("onDidLoadApps"), BCApp::getName));
        team.getSites(false, cb);
        assertEquals(held("sites", "name"), each(this.<BCSite>list("onDidLoadSites"), BCSite::getName));
        team.getBeacons(false, cb);
        // Beacons are compared as sorted lists, because their order across pages is not checked.
        assertEquals(sorted(held("beacons", "name")), sorted(each(this.<BCBeacon>list("onDidLoadBeacons"), BCBeacon::getName)));
        team.getCategories(false, cb);
        assertEquals(held("categories", "name"), each(this.<BCCategory>list("onDidLoadCategories"), BCCategory::getName));
        team.getTeammates(false, cb);
        assertEquals(held("persons", "userName"), each(this.<BCTeammate>list("onDidLoadTeammates"), t -> t.getPerson().getUserName()));
        // A range from the epoch to now covers every seeded alert.
        team.getAlertsFromDate(new Date(0), new Date(), cb);
        assertEquals(held("alerts", "message"), each(this.<BCAlert>list("onDidLoadAlerts"), BCAlert::getMessage));
    }

    @Test
    public void teamCreatesAndDeletesAppsSitesCategoriesSendsInvitesAndUpdatesItself() {
        BCTeam team = seededTeam();
        BCTeamCallback cb = calls.of(BCTeamCallback.class);
        BCAppInternal app = new BCAppInternal();
        app.setName("Harbour Kiosk");
        team.createApp(app, cb);
        BCApp createdApp = (BCApp) calls.await("onDidCreateApp")[0];
        team.getSites(false, cb);
        // The new site starts as a renamed copy of the first loaded site.
        BCSite site = this.<BCSite>list("onDidLoadSites").get(0).copy();
        site.setName("Boat House");
        team.createSite(site, cb);
        BCSite createdSite = (BCSite) calls.await("onDidCreateSite")[0];
        BCCategory category = new BCCategory();
        category.setName("Gift Shop");
        team.createCategory(category, cb);
        BCCategory createdCategory = (BCCategory) calls.await("onDidCreateCategory")[0];
        // Passed true, the reload after the creates lists the seeded app followed by the created
        // one.
        team.getApps(true, cb);
        assertEquals(List.of("Harbour Guide", "Harbour Kiosk"), each(this.<BCApp>list("onDidLoadApps"), BCApp::getName));
        team.getCategories(true, cb);
        assertTrue(each(this.<BCCategory>list("onDidLoadCategories"), BCCategory::getName).contains("Gift Shop"));
        assertTrue(held("sites", "name").contains("Boat House"));

        team.deleteApp(createdApp, cb);
        calls.await("onDidDeleteApp");
        team.deleteSite(createdSite, cb);
        calls.await("onDidDeleteSite");
        team.deleteCategory(createdCategory, cb);
        calls.await("onDidDeleteCategory");
        team.getApps(true, cb);
        assertEquals(List.of("Harbour Guide"), each(this.<BCApp>list("onDidLoadApps"), BCApp::getName));
        team.getSites(true, cb);
        // After the delete, only the two seeded sites remain; sorting makes the check independent
        // of order.
        assertEquals(List.of("Dock Annex", "North Hall"), sorted(each(this.<BCSite>list("onDidLoadSites"), BCSite::getName)));
        team.getCategories(true, cb);
        assertEquals(held("categories", "name"), each(this.<BCCategory>list("onDidLoadCategories"), BCCategory::getName));

        // Two null strings make an invite with no fields set; the team's name on the returned
        // invite comes from the send.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.setDataPosition(0);
        team.sendTeamInvite((BCTeamInvite) BCTeamInvite.CREATOR.createFromParcel(parcel), cb);
        assertEquals("Harbour Lights Museum", ((BCTeamInvite) calls.await("onDidSendTeamInvite")[0]).getTeamName());
        team.getTeamInvites(true, cb);
        assertEquals(List.of("team-1"), each(this.<BCTeamInvite>list("onDidLoadTeamInvites"), BCTeamInvite::getTeamID));

        // The change object carries only a name; afterwards the API holds exactly one team, under
        // the new name.
        BCTeam changes = new BCTeam();
        changes.setName("Harbour Lights");
        team.updateTeam(changes, cb);
        calls.await("onDidUpdateTeam");
        assertEquals(List.of("Harbour Lights"), held("teams", "name"));
    }

    @Test
    public void siteLoadsItsBeaconsAndCategoriesUpdatesAndSwitchesToAnotherTeam() {
        BCTeam harbour = seededTeam();
        // The Dock Annex site is kept as a BCSiteInternal because switchToTeam is called on that
        // type.
        BCSiteInternal annex = (BCSiteInternal) appSite("Dock Annex");
        BCSite site = appSite("North Hall");
        BCSiteCallback cb = calls.of(BCSiteCallback.class);
        site.getBeacons(false, cb);
        assertEquals(List.of("Front Door", "Lens Gallery"), sorted(each(this.<BCBeacon>list("onDidLoadBeacons"), BCBeacon::getName)));
        site.getCategories(false, cb);
        assertEquals(List.of("category-1", "category-2"), sorted(each(this.<BCCategory>list("onDidLoadCategories"), BCCategory::getCategoryID)));
        BCSite changes = site.copy();
        changes.setNotes("Closed for works");
        site.updateSite(changes, cb);
        calls.await("onDidUpdateSite");
        // Index 0 of the API's sites is taken as North Hall, so this relies on the API keeping its
        // seeded order.
        assertEquals("Closed for works", host.api.objects("sites").get(0).get("notes").getAsString());

        BCTeam nightTours = nightTours(BCAccountManager.getInstance().getLoggedInPerson());
        // An app's callback as apps write one: the site is sent whole, with the callback it holds.
        annex.switchToTeam(annex, nightTours, new BCSiteCallback() {
            // Only the failure, switch and update answers are forwarded to the recorder; the load
            // answers are dropped, so none of them can satisfy an await by mistake.
            public void onDidFailWithError(BCError error) { cb.onDidFailWithError(error); }
            public void onDidLoadBeacons(List<BCBeaconInternal> beacons) { }
            public void onDidLoadCategories(List<BCCategory> categories) { }
            public void onDidLoadSiteInsights(BCSiteInsights insights) { }
            public void onDidSwitchToTeam(BCSite switched) { cb.onDidSwitchToTeam(switched); }
            public void onDidUpdateSite() { cb.onDidUpdateSite(); }
        });
        calls.await("onDidSwitchToTeam");
        // Index 1 of the API's sites is the Dock Annex record, whose team ID must now be the new
        // team's.
        assertEquals(nightTours.getTeamID(), host.api.objects("sites").get(1).get("teamID").getAsString());
        // Worked counts: the seeded team held North Hall and Dock Annex. Moving Dock Annex leaves
        // it one site and gives Night Tours its first.
        assertEquals(Integer.valueOf(1), nightTours.getSiteCount());
        assertEquals(Integer.valueOf(1), harbour.getSiteCount());
    }

    @Test
    public void appGetsItsTokenBeaconsAndSitesAndUpdates() {
        startVerified();
        BCApp app = ValteNorSDK.getCurrentApp();
        BCAppCallback cb = calls.of(BCAppCallback.class);
        app.getAppToken(app, null, cb);
        // The app token returned is the one the host started the SDK with.
        assertEquals(SdkTestHost.SEEDED_TOKEN, calls.await("onDidGetAppToken")[0]);
        ((BCAppApi) app).getBeacons(false, cb);
        assertEquals(held("beacons", "name"), each(this.<BCBeacon>list("onDidLoadBeacons"), BCBeacon::getName));
        ((BCAppApi) app).getSites(false, cb);
        calls.await("onDidLoadSites");
        // The app's sites are checked through its cache, sorted, since onDidLoadSites is only
        // awaited.
        assertEquals(sorted(held("sites", "name")), sorted(each((List<BCSite>) ((BCAppApi) app).getCachedSites(), BCSite::getName)));
        // Only the name is set on the change object; the API then holds a single app with the new
        // name.
        BCAppInternal changes = new BCAppInternal();
        changes.setName("Harbour Guide Plus");
        app.updateApp(changes, cb);
        calls.await("onDidUpdateApp");
        assertEquals(List.of("Harbour Guide Plus"), held("apps", "name"));
    }

    @Test
    public void categoryUpdates() {
        BCTeam team = seededTeam();
        team.getCategories(false, calls.of(BCTeamCallback.class));
        BCCategory category = this.<BCCategory>list("onDidLoadCategories").get(0);
        BCCategory changes = new BCCategory();
        // A non-ASCII name checks that the update reaches the API unchanged.
        changes.setName("Entrée du Musée");
        category.updateCategory(changes, calls.of(BCCategoryCallback.class));
        calls.await("onDidUpdateCategory");
        // Assumes the first category loaded is also the first the API holds.
        assertEquals("Entrée du Musée", host.api.objects("categories").get(0).get("name").getAsString());
    }

    @Test
    public void beaconRecordUpdatesRefreshesAndConfirmsItsVersions() {
        // A beacon as an app gets it from ranging: it holds its Bluetooth device.
        host.startRanging();
        // Ranging starts before the recorder is registered; the beacon under test is the one the
        // SDK delivers from ranging, not one built by hand.
        BeaconManagerTest.Recorder ranging = new BeaconManagerTest.Recorder();
        new BCBeaconManager().registerCallback(ranging);
        BeaconStandIn air = new BeaconStandIn();
        air.addIBeacon("C4:7A:11:20:00:02", "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42", 100, 2, -65);
        // air.advertise() runs first on every poll, so the beacon keeps advertising until the
        // recorder has a ranged batch.
        host.waitUntil("the Lens Gallery ranged", () -> air.advertise() >= 0 && !ranging.lastRanged.isEmpty());
        BCBeacon beacon = ranging.lastRanged.get(0);
        BCBeaconCallback cb = calls.of(BCBeaconCallback.class);
        beacon.setName("Lens Gallery East");
        beacon.setMeasuredPowerAt1Meter(-59);
        beacon.updateBeacon(cb);
        calls.await("onDidUpdateBeacon");
        // Index 1 of the API's beacons is the Lens Gallery record.
        assertEquals("Lens Gallery East", host.api.objects("beacons").get(1).get("name").getAsString());

        // Only a local change; the refresh below replaces it with the stored name.
        beacon.setName("not saved");
        beacon.refreshBeacon(cb);
        calls.await("onDidRefreshBeacon");
        assertEquals("Lens Gallery East", beacon.getName());
        beacon.getLatestBeacon(cb);
        // The latest beacon carries the measured power set before the update, -59.
        assertEquals(Integer.valueOf(-59), ((BCBeacon) calls.await("onDidGetLatestBeacon")[0]).getMeasuredPowerAt1Meter());
        beacon.getLatestBeaconVersion(cb);
        // The update raised the version to 2. Version 1 still holds the earlier -65, and the
        // latest settings report -59 through the onDidGetLatestBeaconVersion answer.
        assertEquals(Integer.valueOf(2), ((BCBeaconVersion) calls.await("onDidGetLatestBeaconVersion")[0]).getVersion());
        beacon.getBeaconVersion(1, cb);
        assertEquals(Integer.valueOf(-65), ((BCBeaconVersion) calls.await("onDidGetBeaconVersion")[0]).getMeasuredPowerAt1Meter());
        beacon.getLatestBeaconSettings(cb);
        assertEquals(Integer.valueOf(-59), ((BCBeaconVersion) calls.await("onDidGetLatestBeaconVersion")[0]).getMeasuredPowerAt1Meter());
        // Confirming version 2 is checked in the API record, where the version reads "2".
        beacon.confirmBeaconVersion(2, cb);
        calls.await("onDidConfirmBeaconVersion");
        assertEquals("2", host.api.objects("beacons").get(1).get("version").getAsString());
    }

    @Test
    public void beaconRecordLoadsItsChoicesAndMovesToAnotherTeam() {
        BCPerson person = logIn();
        BCBeaconInternal beacon = appBeacon("beacon-3");
        // as the server gave it, with no advertised data yet, it comes back whole from a parcel
        Parcel parcel = Parcel.obtain();
        // A write/read round trip through a parcel must keep the proximity UUID of a beacon that
        // has no advertised data yet.
        beacon.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BCBeacon copy = (BCBeacon) BCBeaconInternal.CREATOR.createFromParcel(parcel);
        assertEquals(beacon.getProximityUUIDString(), copy.getProximityUUIDString());
        BCBeaconCallback cb = calls.of(BCBeaconCallback.class);
        // Each lookup answer is an array, wrapped in List.of so it can be compared name by name
        // with the API's records.
        beacon.getBeaconModesFromApi(cb, null);
        assertEquals(held("beaconModes", "name"), each(List.of((BCBeaconMode[]) calls.await("onDidGetBeaconModes")[0]), BCBeaconMode::getName));
        beacon.getBeaconLoudnessesFromApi(cb, null);
        assertEquals(held("beaconLoudnesses", "name"), each(List.of((BCBeaconLoudness[]) calls.await("onDidGetBeaconLoudnesses")[0]), BCBeaconLoudness::getName));
        beacon.getBeaconTargetSpeedsFromApi(cb, null);
        assertEquals(held("targetSpeeds", "name"), each(List.of((BCTargetSpeed[]) calls.await("onDidGetTargetSpeeds")[0]), BCTargetSpeed::getName));
        beacon.getBeaconRegionsInTeamFromApi(cb);
        assertEquals(held("beaconRegions", "name"), each(List.of((BCBeaconRegion[]) calls.await("onDidGetBeaconRegions")[0]), BCBeaconRegion::getName));

        BCTeam team = nightTours(person);
        // A copy of Dock Annex is created in the new team, giving the move a site that belongs to
        // that team.
        BCSite site = appSite("Dock Annex").copy();
        team.createSite(site, calls.of(BCTeamCallback.class));
        BCSite teamSite = (BCSite) calls.await("onDidCreateSite")[0];
        beacon.moveBeaconToTeam(team, teamSite, false, cb);
        // The move reports through onDidRefreshBeacon. Index 2 of the API's beacons is beacon-3,
        // whose team and site IDs must now be the new ones.
        calls.await("onDidRefreshBeacon");
        assertEquals(team.getTeamID(), host.api.objects("beacons").get(2).get("teamID").getAsString());
        assertEquals(teamSite.getSiteID(), host.api.objects("beacons").get(2).get("siteID").getAsString());
    }

    @Test
    public void packByClaimCodeGetsItsBeacons() {
        startVerified();
        // A pack known only by its claim code; getBeacons answers through onDidGetCachedBeacons
        // with beacon-3 and beacon-4, and the pack's cache then holds both.
        BCPack pack = pack("PACK-7Q2M");
        pack.getBeacons(true, calls.of(BCPackCallback.class));
        assertEquals(List.of("beacon-3", "beacon-4"), each(this.<BCBeacon>list("onDidGetCachedBeacons"), BCBeacon::getBeaconID));
        assertEquals(2, pack.getCachedBeacons().size());
    }

    /** A visit posted as the SDK posts visits. */
    private void postVisit(String serialNumber, String device, long beganHoursAgo) throws Exception {
        BCBeaconVisit visit = new BCBeaconVisit();
        visit.setSerialNumber(serialNumber);
        visit.setDeviceUUID(device);
        // Example: beganHoursAgo 50 puts the start 50 × 3,600,000 = 180,000,000 ms in the past.
        // Every visit lasts 600,000 ms, ten minutes.
        visit.setBeganAt(new Date(System.currentTimeMillis() - beganHoursAgo * 3600_000L));
        visit.setEndedAt(new Date(visit.getBeganAt().getTime() + 600_000L));
        PostObjectsRequestOperation post = PostObjectsRequestOperation.createBeaconVisitsOperation();
        // The body holds the one-element visit array as JSON under "beaconVisits";
        // onOperationSucceeded confirms the post was accepted.
        post.setRequestBody(new JSONObject().put("beaconVisits", new JSONArray(GsonHolder.getGson().toJson(new BCBeaconVisit[] {visit}))));
        post.execute(calls.of(OperationCallback.class), null);
        calls.await("onOperationSucceeded");
    }

    @Test
    public void insightsOfEachKindCountThePostedVisitsOfThePeriodAsked() throws Exception {
        BCTeam team = seededTeam();
        // Three visits: SN-100-0001 by device-a 1 h and 50 h ago, and SN-100-0003 by device-b 3 h
        // ago.
        postVisit("SN-100-0001", "device-a", 1);
        postVisit("SN-100-0001", "device-a", 50);
        postVisit("SN-100-0003", "device-b", 3);
        Date now = new Date();

        team.getTeamInsightsForEndDate(now, BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK, 1, calls.of(BCTeamCallback.class));
        BCTeamInsights teamInsights = (BCTeamInsights) calls.await("onDidLoadTeamInsights")[0];
        // A one-week period covers all three visits; the two devices give two visitors.
        assertEquals(3, teamInsights.getTotalNumOfVisits());
        assertEquals(2, teamInsights.getTotalNumOfVisitors());

        appBeacon("beacon-1").getBeaconInsightsForEndDate(now, BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 3, calls.of(BCBeaconCallback.class));
        BCBeaconInsights beaconInsights = (BCBeaconInsights) calls.await("onDidLoadBeaconInsights")[0];
        // Beacon-1's two visits, at 1 h and 50 h, both fall within three days, and the three
        // periods asked give three periodic entries.
        assertEquals(2, beaconInsights.getTotalNumOfVisits());
        assertEquals(3, beaconInsights.getPeriodicInsights().length);

        ((BCSiteInternal) appSite("North Hall")).getSiteInsightsForEndDate(now, BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 1, calls.of(BCSiteCallback.class));
        // Over one day, only the 1 h visit counts for North Hall; the 50 h one falls outside the
        // period.
        assertEquals(1, ((BCSiteInsights) calls.await("onDidLoadSiteInsights")[0]).getTotalNumOfVisits());

        team.getCategories(false, calls.of(BCTeamCallback.class));
        BCCategory cafe = this.<BCCategory>list("onDidLoadCategories").stream().filter(k -> k.getCategoryID().equals("category-3")).findFirst().get();
        cafe.getCategoryInsightsForEndDate(now, BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH, 1, calls.of(BCCategoryCallback.class));
        // The cafe category counts one visit in the month: the 3 h visit of SN-100-0003.
        assertEquals(1, ((BCCategoryInsights) calls.await("onDidLoadCategoryInsights")[0]).getTotalNumOfVisits());

        ((BCAppApi) ValteNorSDK.getCurrentApp()).getAppInsightsForEndDate(now, BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 1, calls.of(BCAppCallback.class));
        BCAppInsights appInsights = (BCAppInsights) calls.await("onDidLoadAppInsights")[0];
        // Over one day the app counts the 1 h and 3 h visits, 2, while the 50 h visit falls
        // outside; the period asked comes back on the result.
        assertEquals(2, appInsights.getTotalNumOfVisits());
        assertEquals(BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, appInsights.getPeriod());
    }

    @Test
    public void serverErrorsAndEmptyPagesReachTheCallerAndOnlyA401StopsTheSdk() {
        BCTeam team = seededTeam();
        // An unknown claim code reaches the callback as a 404 error.
        pack("NO-SUCH-PACK").getBeacons(false, calls.of(BCPackCallback.class));
        assertEquals(404, calls.awaitError().getStatusCode());

        BCSite site = appSite("North Hall");
        BCSite changes = site.copy();
        BCAddress address = new BCAddress();
        // A latitude of 95 lies outside −90..90, so the update is refused with 422, and the
        // message names the address field.
        address.setLatitude(95);
        changes.setAddress(address);
        site.updateSite(changes, calls.of(BCSiteCallback.class));
        BCError invalid = calls.awaitError();
        assertEquals(422, invalid.getStatusCode());
        assertTrue(invalid.getMessage(), invalid.getMessage().contains("address=[has no valid latitude/longitude]"));

        // The first second after the epoch holds no alerts, so the answer is an empty list, not an
        // error, and the service keeps running.
        team.getAlertsFromDate(new Date(0), new Date(1000), calls.of(BCTeamCallback.class));
        assertEquals(List.of(), calls.await("onDidLoadAlerts")[0]);
        assertTrue(ValteNorSDKService.isRunning());

        // Wrong credentials give 401, and only this status makes the SDK stop itself, which the
        // wait then observes.
        ValteNorSDK.setCredentialsWithUserName("mara.quill", "wrong-secret");
        BCAccountManager.getInstance().verifyCredentials(calls.of(BCAccountManagerCallback.class));
        assertEquals(401, calls.awaitError().getStatusCode());
        host.waitUntil("the SDK stopped itself", () -> host.service() == null);
    }
}
