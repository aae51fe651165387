package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A collection of properties that describe a users name, username, create date, email and last login date.
 */
public class BCPerson extends BCPersonApi implements Parcelable {
	/**
	 * Identity rests on id alone; see equals and hashCode. lastLoginDate is not written to a
	 * parcel and comes back null.
	 */
	private String id;
	private String firstName;
	private String lastName;
	private String email;
	private String userName;
	private Date createdAt;
	private Date lastLoginDate;
	
	public BCPerson() {
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them. The cache dates, invites and team map
	 * are inherited state restored here.
	 */
	BCPerson(Parcel in) {
		this.id = in.readString();
		this.userName = in.readString();
		this.email = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
		Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
		if (tmpCreatedAt != null) {
			this.createdAt = new Date(tmpCreatedAt);
		}
		Long cachedTeamsAtMillis = (Long) in.readValue(Long.class.getClassLoader());
		if (cachedTeamsAtMillis != null) {
			this.mCachedTeamsAt = new Date(cachedTeamsAtMillis);
		}

        this.mCachedTeamInvites = (BCTeamInvite[]) in.createTypedArray(BCTeamInvite.CREATOR);
		Long cachedTeamInvitesAtMillis = (Long) in.readValue(Long.class.getClassLoader());
		if (cachedTeamInvitesAtMillis != null) {
			this.mCachedTeamInvitesAt = new Date(cachedTeamInvitesAtMillis);
		}

        // BCTeam
        this.mTeamForKey = new ConcurrentHashMap<String, BCTeam>();
        // writeToParcel always writes a bundle, possibly empty, so keySet() always has a bundle to
        // iterate.
        Bundle teams = in.readBundle(BCTeam.class.getClassLoader());
        for (String key : teams.keySet()) {
            BCTeam team = (BCTeam) teams.getParcelable(key);
            // ConcurrentHashMap rejects null values, so a key whose team reads back null throws
            // NullPointerException.
            this.mTeamForKey.put(key, team);
        }
	}
	
	private boolean hasTeamInvitesCacheExpired() {
        return DateUtils.isExpired(mCachedTeamInvitesAt);
	}
	
	/**
	 * True when a cached team with this ID has any role other than the consumer role, owner
	 * included. A null role counts as false.
	 */
	private boolean isContributorToTeamWithTeamID(String teamID) {
		BCTeamRole consumerTeamRole = BCTeamRole.getTeamRoleForConsumer();
		boolean returnBool = false;
		for (BCTeam team : (List<BCTeam>) getAllCachedTeams()) {
			if (team.getTeamID().equals(teamID)) {
				if (team.getTeamRole() != null) {
					if (team.getTeamRole().getTeamRoleID() != consumerTeamRole.getTeamRoleID()) {
						returnBool = true;
					}
				}
			}
		}
		return returnBool;
	}
	
	/**
	 * Only cached teams are checked and no request is made. A team with a null role never counts
	 * as owned.
	 */
	private boolean isOwnerOfTeamWithTeamID(String teamID) {
		BCTeamRole ownerTeamRole = BCTeamRole.getTeamRoleForOwner();
		boolean returnBool = false;
		for (BCTeam team : (List<BCTeam>) getAllCachedTeams()) {
			if (team.getTeamID().equals(teamID)) {
				if (team.getTeamRole() != null) {
					if (team.getTeamRole().getTeamRoleID() == ownerTeamRole.getTeamRoleID()) {
						returnBool = true;
					}
				}
			}
		}
		return returnBool;
	}

    /**
	 * Checks whether or not this app can be deleted by this person
	 * <p>
	 * True if this app can be deleted by this person, otherwise false
	 */
    public boolean canDeleteApp(BCApp app) {
        boolean returnBool = false;
        if (app != null) {
            // A null app or a blank team ID gives false without scanning teams.
            if (!StringUtils.isBlank(app.getTeamID())) {
                returnBool = isOwnerOfTeamWithTeamID(app.getTeamID());
            }
        }
        return returnBool;
    }

    /**
	 * Checks whether or not this team can be deleted by this person
	 * <p>
	 * True if this team can be deleted by this person, otherwise false
	 */
    public boolean canDeleteTeam(BCTeam team) {
        boolean returnBool = false;
        if (team != null) {
            returnBool = isOwnerOfTeamWithTeamID(team.getTeamID());
        }
        return returnBool;
    }

    /**
	 * Checks whether or not this team can be edited by this person
	 * <p>
	 * True if this team can be edited by this person, otherwise false
	 */
    public boolean canEditTeam(BCTeam team) {
        boolean returnBool = false;
        if (team != null) {
            returnBool = canEditTeamWithTeamID(team.getTeamID());
        }
        return returnBool;
    }

    /**
	 * Checks whether or not this team can be edited by this person
	 * <p>
	 * True if this team can be edited by this person, otherwise false
	 */
	public boolean canEditTeamWithTeamID(String teamID) {
		boolean returnBool = false;
		// A blank ID returns false without scanning the cached teams.
		if (!StringUtils.isBlank(teamID)) {
			returnBool = isContributorToTeamWithTeamID(teamID) || isOwnerOfTeamWithTeamID(teamID);
		}
		return returnBool;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two persons are equal when their ids match, including when both ids are null. Names and
		// other fields are ignored.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BCPerson other = (BCPerson) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Gets the date this person was created.
	 * @return The date this person was created. Null if not set.
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * Gets the email address for this person.
	 * @return The email address for this person. Null if not set.
	 */
	public String getEmail() {
		return email;
	}
	
	/**
	 * Gets the first name for this person.
	 * @return The first name for this person. Null if not set.
	 */
	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * Gets the date that this person last logged in.
	 * @return The date that this person last logged in. Null if not set.
	 */
	public Date getLastLoginDate() {
		return lastLoginDate;
	}
	
	/**
	 * Gets the last name for this person.
	 * @return The last name for this person. Null if not set.
	 */
	public String getLastName() {
		return lastName;
	}
	
	/**
	 * Gets the full name for this person.
	 * @return The first and last name for this person, separated by a space.
	 */
	public String getName() {
		// A null part is rendered as the text "null", so both parts unset gives "null null".
		return firstName +
				" " +
				lastName;
	}
	
	/**
	 * Gets the ID associated with this person.
	 * @return The ID associated with this person. Null if not set.
	 */
	public String getPersonID() {
		return id;
	}
	
	/**
	 * Gets the user name for this person.
	 * @return The user name for this person. Null if not set.
	 */
	public String getUserName() {
		return userName;
	}
	
	@Override
	public int hashCode() {
		// Hashes id alone to stay consistent with equals. A null id gives 31, and id "a" gives 31
		// + 97 = 128.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/** Checks whether or not this person is a member of a team with this teamID.
	 * <p>
	 * @return True if a person is a member of a team with this teamID, otherwise false
	 */
    public boolean isInTeamWithTeamID(String teamID) {
        // Looks only at the cached teams; no request is made.
        return getCachedTeamWithTeamID(teamID) != null;
    }

	/** Sets the date this person was created.
	 * <p>
	 * @param createdAt
	 *            The date this person was created
	 */
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Sets The email address for this person.
	 * <p>
	 * @param email
	 *            The email address for this person
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/** Sets The first name for this person.
	 * <p>
	 * @param firstName
	 *            The first name for this person
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/** Sets The date this person last logged in.
	 * <p>
	 * @param lastLoginDate
	 *            The date that this person last logged in
	 */
	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	/** Sets The last name for this person.
	 * <p>
	 * @param lastName
	 *            The last name for this person
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/** Sets The ID associated with this person.
	 * <p>
	 * @param personID
	 *            The ID associated with this person
	 */
	public void setPersonID(String personID) {
		this.id = personID;
	}

	/** Sets The user name for this person.
	 * <p>
	 * @param userName
	 *            The user name for this person
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(userName);
		out.writeString(email);
		out.writeString(firstName);
		out.writeString(lastName);
		// Dates are written as nullable Long milliseconds so a null date survives the round trip.
		out.writeValue(createdAt == null ? null : createdAt.getTime());
		out.writeValue(mCachedTeamsAt == null ? null : mCachedTeamsAt.getTime());
		out.writeTypedArray(mCachedTeamInvites, flags);
		out.writeValue(mCachedTeamInvitesAt == null ? null : mCachedTeamInvitesAt.getTime());

        // BCTeam
        Bundle teams = new Bundle();
        // Each team is stored under its map key so the constructor can rebuild the same map.
        for (Map.Entry<String, BCTeam> entry : (Set<Map.Entry<String, BCTeam>>) mTeamForKey.entrySet()) {
            String key = entry.getKey();
            BCTeam team = entry.getValue();
            teams.putParcelable(key, team);
        }
        out.writeBundle(teams);
	}
	
	public static final Parcelable.Creator<BCPerson> CREATOR = new BCPersonCreator();
}
