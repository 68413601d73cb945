/*
 * Starts the Cordova web app: the activity runs its base setup, then loads the configured launch
 * URL.
 */
package com.renrirel.clarity;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class Clarity extends CordovaActivity 
{
  
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        
      
    }
}
