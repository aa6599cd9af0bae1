/*
 * Fetches the list of screens for the current user session and publishes it through
 * screenListListeners. listScreens fills the query with session params from the UserService,
 * issues an HTTPS GET, and on the worker thread parses the JSON reply with Gson into a
 * ScreenResult. A successful list is stored in screens, sorted by name and dispatched. Every
 * failure goes to the handler's onError, which forwards it to dispatchError, so listeners
 * registered through getScreenListListeners receive either the list or an error.
 */
package com.evbetia.player.app.service.content;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceResultDispatcher;
import com.evbetia.player.app.service.user.UserService;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppContentService extends AbstractHttpService {

	public static final String SERVER_URI = "Server/screen/";

	public static final String LIST_SCREENS_URI = SERVER_URI + "screens";

	public static class ScreenResult extends ResultEntity {

		public List<ScreenEntity> screenList;

	}

	List<ScreenEntity> screens = new ArrayList<>();

	ServiceResultDispatcher<List<ScreenEntity>> screenListListeners;
	UserService userService;

	public AppContentService(IAppContext appContext) {
		super(appContext);

		this.screenListListeners = new ServiceResultDispatcher<>(appContext);

		this.userService = appContext.getUserService();
	}

	public AsyncRequestToken listScreens() throws Exception {

		Map<String, String> params = new HashMap<>(2);
		userService.getSessionParams(params);

		return httpsGet(appContext.getAppServerUrl(LIST_SCREENS_URI), params, new IResultHandler() {
			@Override
			public void onResult(AsyncRequestToken request, String data, HttpURLConnection connection) {
				try {

					logDebug(data);

					Gson gson = new Gson();

					ScreenResult screenResult = gson.fromJson(new StringReader(data), ScreenResult.class);

					// A reply whose result is not OK is treated as an error even when it parses;
					// the raw reply text becomes the exception message, and the server message is
					// appended to the prefix.
					if (!screenResult.isSuccessfull()) {

						onError(request, new Exception(data), screenResult.getMessage("Screen list has failed"));
						return;

					}

					screens = screenResult.screenList;

					if(screens == null){

						onError(request, new Exception(data), screenResult.getMessage("Screen data error"));
						return;

					}

					// Sorts the list in place by name; a null name makes compareTo throw, and the
					// catch below turns that into an error dispatch.
					Collections.sort(screens, new Comparator<ScreenEntity>() {
						@Override
						public int compare(ScreenEntity o1, ScreenEntity o2) {
							return o1.name.compareTo(o2.name);
						}
					});

					screenListListeners.dispatchResult(request, screens);

				} catch (Exception ex) {

					onError(request, ex, "Login data error");

				}
			}

			@Override
			public void onError(AsyncRequestToken request, Exception ex, String errorMessage) {

				screenListListeners.dispatchError(request, ex, errorMessage);

			}
		});
	}

	public ServiceResultDispatcher<List<ScreenEntity>> getScreenListListeners() {
		return screenListListeners;
	}
}
