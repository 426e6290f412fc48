package de.renberel.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.appcenter.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

/**
 * Abstract base class for a synchronous communication with the server.
 * This class aims to reduce some boilerplate code when handling dialogs and 
 * authentication errors. Error handling must still be done in the actual
 * implementations.
 * 
 */
public abstract class AbsCommSync implements Runnable, Repeatable {
	
    /**
     * Uses the runtime subclass name, so log lines identify the concrete request.
     */
    private final String mTag = getClass().getSimpleName();
    private final Dialog mProgressDialog;
	private final Activity mActivity;
	protected final Context mContext;
    protected final AccountPrefs mSenderAccountPrefs;
    private final Communicator mCommunicator;
	private final int mProgressDialogId;
	private final Handler mHandler;
		
	/**
	 * The progress dialog is owned by the activity and referenced only by id. It is dismissed
	 * through dismissDialog.
	 */
	public AbsCommSync(int progressDialogId, Activity activity, Handler handler) {
		mContext = activity;
		mProgressDialog = null;
		mProgressDialogId = progressDialogId;
		mActivity = activity;
		mHandler = handler;
		
        RenbeRelApp app = (RenbeRelApp) mActivity.getApplication();
        mSenderAccountPrefs = app.mAccountPrefs;
		mCommunicator = app.mCommunicator;
	}
	
	/**
	 * progressDialog must not be null, since its context is read here. The -1 id is never used
	 * because mProgressDialog is set.
	 */
	public AbsCommSync(Dialog progressDialog, RenbeRelApp app, Handler handler) {
		mContext = progressDialog.getContext();
		mProgressDialog = progressDialog;
		mProgressDialogId = -1;
		mActivity = null;
		mHandler = handler;
        mSenderAccountPrefs = app.mAccountPrefs;
		mCommunicator = app.mCommunicator;
	}
	
    /**
     * Error messages and re-authentication are posted through mHandler rather than run on the
     * calling thread.
     */
    public void run() {
        try {
        	JSONObject result = mCommunicator.executeQuery(createQueryForURL(), getPostParams());
        	handleResult(result);
        } catch (HttpResponseException e) {
            Log.e(mTag, "Error while sending", e);
            int statusCode = e.getStatusCode();
            if (statusCode == 401) {
                //Not authenticated - ask user to authenticate and
                //reverify in sync
                mHandler.post(new MainThreadTaskRunner(mSenderAccountPrefs, true, mContext, this));
            } else if (!handleError(statusCode)) {
                //Error not yet handled -> generic error handling
            	String errorMessage = mContext.getString(R.string.http_error_with_code, statusCode, e.getMessage());
                mHandler.post(new MainThreadTaskRunner(mContext, errorMessage));
            }
        } catch (Exception e) {
            //Something unexpected happened, display generic error message
            Log.e(mTag, "Error while sending", e);
            // Also catches failures thrown by handleResult, such as parse errors, and shows them
            // as a generic error.
            String errorMessage = mContext.getResources().getString(R.string.http_error, e.getMessage());
            mHandler.post(new MainThreadTaskRunner(mContext, errorMessage));
        } finally {
            //Clean up ...
        	if (mProgressDialog != null) {
        		// The finally block dismisses the dialog in every outcome, including the 401 path
        		// that schedules a retry.
        		mProgressDialog.dismiss();        		
        	} else {
        		// The activity must have shown a dialog with this id. Otherwise
        		// Activity.dismissDialog throws IllegalArgumentException.
        		mActivity.dismissDialog(mProgressDialogId);
        	}
        }
    }
    
    /**
     * Subclasses can implement calls to query an URI
     * 
     * @return String Query string for URI used for building the
     * url for sending the request
     */
    protected abstract String createQueryForURL();
    /**
     * Parameters sent with the query built by createQueryForURL.
     */
    protected abstract ArrayList<NameValuePair> getPostParams();
    
    /**
     * Subclasses can implement the handling or parsing of the
     * server's response.
     * 
     * @param resultObject Object returned from the server
     * @throws Exception if parsing etc. fails
     */
    protected abstract void handleResult(JSONObject resultObject) throws Exception;
    
    /**
     * Subclasses can implement a special handling of an error condition
     * 
     * @param statusCode Status Code returned from the server
     * @return Whether the error has been successfully handled
     */
    protected boolean handleError(int statusCode) {
    	// Returning false by default means every status other than 401 gets the generic error
    	// message.
    	return false;
    }
}
