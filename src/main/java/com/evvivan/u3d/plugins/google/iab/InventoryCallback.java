package com.evvivan.u3d.plugins.google.iab;

class InventoryCallback implements InventoryQueryListener{
    

    InventoryCallback(BillingController ctrl){
    	
        owner = ctrl;
    }

    @Override
    public void onInventoryQueried(IabResult mainResult, IabResult subResult) {
    	
    	boolean mainOK;
    	int mainErrCode;
    	boolean subOK;
    	int subErrCode;
        // A null main result is treated as success, the same as a successful one.
        if (mainResult == null || mainResult.isSuccess()){
        	
        	 mainOK = true;
             mainErrCode = mainResult == null ? 0 : mainResult.getResponse();
             if(subResult != null){
             	
            	 subOK = subResult.isSuccess();
     	    	 subErrCode = subResult.getResponse();
             }else{
            	 
            	 // Without a subscription result, the subscription is reported as failed with
            	 // billing unavailable.
            	 subOK = false;
    	    	 subErrCode = BillingController.BILLING_UNAVAILABLE;
             }
        }
        else{
        	
        	// A failed main query also marks the subscription as failed with billing
        	// unavailable, whatever subResult holds.
        	mainOK = false;
        	mainErrCode = mainResult.getResponse();
        	subOK = false;
        	subErrCode = BillingController.BILLING_UNAVAILABLE;
        }
    	
        // Inventory and subscription results are always both delivered, inventory first.
        owner.handler.onInventoryResult(mainOK, mainErrCode);
	    owner.handler.onSubscriptionResult(subOK, subErrCode);
	    // The query is only reported as finished when the main query succeeded
	    if (mainOK) {
    		owner.handler.onQueryFinished();
	    }
    }
    
    final BillingController owner;
}
