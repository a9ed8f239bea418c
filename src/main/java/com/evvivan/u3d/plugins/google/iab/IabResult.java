package com.evvivan.u3d.plugins.google.iab;

/**
 * The result of a billing call: the billing service's response code (0 is OK, 3 is billing
 * unavailable) and a message.
 */
class IabResult {

    IabResult(int response, String message){
        this.response = response;
        this.message = message;
    }

    /**
     * Only 0 succeeds. Every other code, such as 7, is a failure.
     */
    boolean isSuccess(){
        return response == 0;
    }

    int getResponse(){
        return response;
    }

    String getMessage(){
        return message;
    }

    private final int response;
    private final String message;
}
