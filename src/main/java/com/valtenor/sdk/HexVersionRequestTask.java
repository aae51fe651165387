/*
 * Downloads firmware through the same task flow as GetRequestTask, but calls
 * client.fetchHexVersion with the withHeader flag. It reads status and header-length from the JSON
 * body and passes the header length and the client's firmware bytes to onFirmwareHex. The listener
 * must also implement FirmwareHexCallback, since fetch casts it, and setWithHeader must be called
 * before the task runs.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

class HexVersionRequestTask extends GetRequestTask {

    private boolean withHeader;

    @Override
    protected Void fetch(Void... params) {
        BCLog.Log.d("BCHexVersionOperation", "getting hex version %s/%s", getBaseUrl(), path);
        if(client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            listener.onError(error);
            return null;
        }

        // The cast happens outside the try, so a listener that is not a FirmwareHexCallback throws
        // ClassCastException from doInBackground instead of reaching onError.
        FirmwareHexCallback callback = (FirmwareHexCallback) listener;

        client.setUrl(getBaseUrl() + "/" + path);

        try {
            client.fetchHexVersion(withHeader);
            if (client.getStatus().isSuccess()) {
                String jsonData = client.getResponseBody();
                if (StringUtils.isBlank(jsonData) == false) {
                    JSONObject json = new JSONObject(jsonData);
                    // getBoolean and getInt throw JSONException when a key is missing or has the
                    // wrong type, and the catch below turns that into onError with the current
                    // status code.
                    boolean status = json.getBoolean("status");
                    int headerLength = json.getInt("header-length");
                    byte[] hexBytes = client.getFirmwareBytes();

                    // Needs both a true status and non-null bytes; otherwise onError receives the
                    // 2xx status code with a fixed message.
                    if(status && hexBytes != null) {
                        callback.onFirmwareHex(headerLength, hexBytes);
                    }else{
                        BCError error = new BCError(client.getStatus().getStatusCode(), "hexBytes is null or download fails.");
                        listener.onError(error);
                    }
                } else {
                    BCError error = new BCError(client.getStatus().getStatusCode(), "jsonResult is null");
                    listener.onError(error);
                }
            } else {
                BCError error = new BCError(client.getStatus().getStatusCode(), "An error occured: " + client.getStatus().getBody());
                listener.onError(error);
            }

        } catch (Exception e) {
            BCError error = null;
            if (client.getStatus() == null) {
                error = new BCError(-1, e.toString());
            } else {
                error = new BCError(client.getStatus().getStatusCode(), e.toString());
            }

            listener.onError(error);
        }
        return null;
    }

    public void setWithHeader(boolean withHeader){
        this.withHeader = withHeader;
    }
}
