/*
 * Asks Google Play's in-app billing service, bound as an Android service, which items the app
 * owns, and reports the outcome to a game's BillingHandler. queryInventory binds, and the
 * connection's callback runs query and then unbinds. query checks in-app purchases and, if the
 * service says subscriptions are supported, subscription purchases as well. A failed bind, a null
 * binder and a RemoteException all end in report too, which hands the in-app result and the
 * possibly null subscription result to a new InventoryCallback built around this controller.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Queries the inventory from Google Play's billing service and reports it to the game's handler
 * through an InventoryCallback.
 */
public class BillingController {

    /**
     * Both arguments are checked here, so a missing one fails on the game's own call rather than
     * later inside a service callback.
     */
    public BillingController(Activity activity, BillingHandler handler){
        if (activity == null) throw new IllegalArgumentException("Activity missing.");
        if (handler == null) throw new IllegalArgumentException("Handler missing.");
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * Binds to the billing service; once connected, asks for the owned in-app items and, where
     * supported, the subscriptions. A service that can't be bound answers billing unavailable.
     */
    public void queryInventory(){
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder){
                try{
                    query(IInAppBillingService.Stub.asInterface(binder));
                }finally{
                    // Unbinding in finally releases the connection after this one query even if
                    // query throws; the controller keeps no binding between queries.
                    activity.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name){ }
        };
        // A false return means no connection will come, so report is called directly;
        // noStoreReportsBillingUnavailable expects inventory false 3 and subscriptions false 3
        // with no finished line.
        if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)){
            report(new IabResult(BILLING_UNAVAILABLE, "Billing service can't be bound."), null);
        }
    }

    private void query(IInAppBillingService service){
        if (service == null){
            report(new IabResult(BILLING_UNAVAILABLE, "Billing service gave no binder."), null);
            return;
        }
        String packageName = activity.getPackageName();
        IabResult mainResult;
        IabResult subResult = null;
        try{
            mainResult = purchases(service, packageName, "inapp");
            // Only an answer of 0 counts as supported; any other code leaves subResult null, which
            // the listener treats as subscriptions not supported.
            if (service.isBillingSupported(API_VERSION, packageName, "subs") == 0){
                subResult = purchases(service, packageName, "subs");
            }
        }catch(RemoteException ex){
            mainResult = new IabResult(BILLING_UNAVAILABLE, "Billing service failed: " + ex);
        }
        report(mainResult, subResult);
    }

    private static IabResult purchases(IInAppBillingService service, String packageName, String type) throws RemoteException{
        // Only RESPONSE_CODE is read, not the owned items. Bundle.getInt gives 0 for a missing
        // key, and 0 reads as success.
        int response = service.getPurchases(API_VERSION, packageName, type, null).getInt("RESPONSE_CODE");
        return new IabResult(response, "Owned items (" + type + ") answered " + response + ".");
    }

    private void report(IabResult mainResult, IabResult subResult){
        Log.d(LogTag, "*** Inventory query: " + mainResult.getMessage());
        // BillingControllerTest's inventoryCallbackRules shows which handler calls follow from
        // each pair of results.
        new InventoryCallback(this).onInventoryQueried(mainResult, subResult);
    }

    private static final String LogTag = "Billing";
    private static final int API_VERSION = 3;
    /**
     * 3 is the code this controller gives for each failure of its own; IabResult treats any
     * nonzero code as failure.
     */
    static final int BILLING_UNAVAILABLE = 3;

    private final Activity activity;
    final BillingHandler handler;
}
