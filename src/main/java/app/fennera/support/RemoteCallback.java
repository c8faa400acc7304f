/*
 * Passes results back across a parcel boundary. writeToParcel sends this instance's binder stub,
 * and the copy rebuilt by CREATOR holds a receiver for that binder. A result arriving at
 * BinderStub runs onResult, posted through handler when it is set.
 */
package app.fennera.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable callback. The sending instance serves a binder and receives onResult; a copy read
 * from a parcel forwards results to it through receiver.
 */
public class RemoteCallback implements Parcelable {

    /**
     * Thread for onResult; when null, onResult runs on whichever thread delivers the result.
     */
    final Handler handler;
    ResultReceiver receiver;
    
    public static final Parcelable.Creator<RemoteCallback> CREATOR = new Parcelable.Creator<RemoteCallback>() {
    	
        @Override
        public RemoteCallback createFromParcel(Parcel p) {
            return new RemoteCallback(p);
        }
        
        @Override
        public RemoteCallback[] newArray(int size) {
            return new RemoteCallback[size];
        }
    };
    

    class DeliverTask implements Runnable {
    	
        final int code;
        final Bundle data;
        
        DeliverTask(int code, Bundle data) {
            this.code = code;
            this.data = data;
        }
        
        @Override
		public void run() {
            RemoteCallback.this.onResult(code, data);
        }
    }
    
    class BinderStub extends ResultReceiver.ResultReceiverStub {
    	
        @Override
		public void onReceiveResult(int code, Bundle data) {
        	
            final Handler h = RemoteCallback.this.handler;
            
            if (h != null) {
                h.post(RemoteCallback.this.new DeliverTask(code, data));
            } else {
                RemoteCallback.this.onResult(code, data);
            }
        }
    }
    
    

    /**
     * Hook for subclasses; it does nothing by default.
     */
    protected void onResult(int code, Bundle data) {
    }


    /**
     * Wraps the binder read from the parcel as a ResultReceiver and sets no handler.
     */
    RemoteCallback(Parcel in) {
    	
    	this.receiver = ResultReceiver.ResultReceiverStub.asInterface(in.readStrongBinder());
        this.handler = null;
    }

    @Override
	public int describeContents() {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel out, int flags) {
    	
        // The lock ensures the stub is created once even if two threads parcel this object
        // together, so every copy reaches the same binder.
        synchronized (this) {
        	
        	if (this.receiver == null) {
        		this.receiver = this.new BinderStub();
            }
            
            out.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
