package com.renrirel.clarity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/** Records what the plug-in sends to one JavaScript callback, as "STATUS message". */
class Replies extends CallbackContext {
    final List<String> texts = new ArrayList<>();
    final List<Boolean> kept = new ArrayList<>();

    Replies() {
        super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        texts.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        kept.add(result.getKeepCallback());
    }
}
