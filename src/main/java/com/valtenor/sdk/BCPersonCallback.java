/*
 * Receives the results of BCPersonApi team operations: create, delete, load or failure.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCPersonCallback {

    void onDidCreateTeam(BCTeam team);
    void onDidDeleteTeam();
    void onDidLoadTeams(List<BCTeam> teams);
    void onDidFailWithError(BCError error);

}
