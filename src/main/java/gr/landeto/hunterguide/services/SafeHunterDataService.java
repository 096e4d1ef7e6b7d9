package gr.landeto.hunterguide.services;

import android.app.IntentService;
import android.content.Intent;

import gr.landeto.hunterguide.RequestDataManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SafeHunterDataService extends IntentService {

	private RequestDataManager		mDataManager;

	private static final String	TAG	= SafeHunterDataService.class.getSimpleName();

	public SafeHunterDataService() {

		super("SafeHunterDataService");
		mDataManager = new RequestDataManager(SafeHunterDataService.this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		mDataManager.requestKmls();
		mDataManager.requestPreys();
		mDataManager.requestContacts();
		mDataManager.requestNews();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

}
