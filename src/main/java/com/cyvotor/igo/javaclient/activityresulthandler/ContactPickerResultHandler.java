/*
 * Turns the result of a contact-picking activity into a call to a UI script. The constructor
 * registers a functor so the engine can change which script is called, and handleActivityResult
 * looks up the returned contact URI and passes that script a success flag plus the contact's row
 * id.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class ContactPickerResultHandler implements IActivityResultHandler {
	public static final int REQUEST_CODE = 1248;
	
    /**
     * Script that callUI invokes; replaced whenever the engine calls the
     * "android.contacts.set_callback" functor.
     */
    private String mContactCallbackScript = "sc_contact_callback";

	private Activity mActivity;
	
	protected static final String logname = "ContactPickerResultHandler";
	
	public ContactPickerResultHandler(Activity activity) {
		mActivity = activity;
		
		AndroidGo.getInstance().registerFunctor("android.contacts.set_callback", this, "setContactCallbackScript");
	}
	
	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}
	
	public void setContactCallbackScript(String contactCallbackScript) {
		mContactCallbackScript = contactCallbackScript;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		
        AndroidGo igo = AndroidGo.getInstance();

        if (resultCode == Activity.RESULT_OK){
            Uri contactData = data.getData();
            Cursor c =  mActivity.managedQuery(contactData, null, null, null, null);
            Integer contactId;
            // Only the first row of the cursor is read; a null cursor or an empty result is
            // reported as failure with id 0, exactly like a cancelled pick.
            if (c != null && c.moveToFirst()) {
                contactId = c.getInt(c.getColumnIndex(BaseColumns._ID));
                
                Application.D3(logname, "handleActivityResult contactID: " + contactId);
                igo.callUI(mContactCallbackScript, null, true, contactId);
            } else {
                igo.callUI(mContactCallbackScript, null, false, 0);            	
            }
        } else {
            igo.callUI(mContactCallbackScript, null, false, 0);            
        }
	}
}
