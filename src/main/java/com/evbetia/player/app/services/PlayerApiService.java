/*
 * Exposes the player API through a bound service and gives callers a single client that hides
 * whether a call stays in-process or crosses a process boundary. In the main process the client
 * hands back a PlayerApiImpl directly. In any other process it binds to this service, wraps the
 * returned binder in PlayerApiServiceA_ClientWrapper and passes the wrapper to an OnPlayerApiReady
 * callback. On the service side the binder looks up the requested method name in methodInvokers,
 * and the invoker fills the caller's string list, which the wrapper turns back into a
 * PlayerInfoData. bindAndWait turns the callback into a blocking call with a timeout.
 */
package com.evbetia.player.app.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.api.PlayerApiImpl;
import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

import java.io.NotActiveException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerApiService extends Service {
    PlayerApiImpl apiImpl = new PlayerApiImpl(AppContext.getInstance());
    /**
     * An invoker answers in place: it replaces the contents of the given list with the result
     * fields.
     */
    public interface IMethodInvoker {
        void invoke(List<String> data);
    }
    /**
     * Method names mapped to invokers; the constructor registers only "getPlayerInfo".
     */
    Map<String, IMethodInvoker> methodInvokers = new HashMap<String, IMethodInvoker>();
    private final PlayerApiServiceA.Stub binder;

    public PlayerApiService() {
        this.methodInvokers.put("getPlayerInfo", new IMethodInvoker() {@Override public void invoke(List<String> data) {
            // The list still holds whatever the caller sent, so it is cleared before the result is
            // added.
            data.clear();
            data.addAll(apiImpl.getPlayerInfo().toListFromFields());
        }});

        // Created once per service and returned to every client that binds.
        binder = new PlayerApiServiceA.Stub() {
            @Override
            public void getPlayerInfo(String methodName, List<String> data) throws RemoteException {
                // Dispatch is by the methodName argument, not by which binder method was called.
                // An unregistered name throws a RuntimeException.
                IMethodInvoker invoker = methodInvokers.get(methodName);
                if(invoker == null)
                    throw new RuntimeException("no such method: '"+methodName+"'");
                invoker.invoke(data);
            }

            @Override
            public void invokeCommand(String commandName, List<String> data) throws RemoteException {

            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public static IPlayerApiServiceClient getRuntimeClient(Context context) {
        return new PlayerApiServiceClient(context);
    }

    public static class PlayerApiServiceClient implements IPlayerApiServiceClient {
        public Context context;
        public PlayerApiServiceClient(Context context) {
            this.context = context;
        }

        @Override
        public void bind(OnPlayerApiReady clientReadyHandler) {
            // In the main process no binding is needed, and the handler is called synchronously.
            if(AppContext.getInstance().isMainProcess()) {
                clientReadyHandler.onReady(new PlayerApiImpl(AppContext.getInstance()));
            } else {
                try {
                    AppContext.logger().debug(context, "binding to service");
                    Intent intent = new Intent(context, PlayerApiService.class);
                    // BIND_AUTO_CREATE creates the service if it is not running; the API reaches
                    // the handler later, through onServiceConnected.
                    context.bindService(intent, new PlayerApiServiceConnection(context, clientReadyHandler), Context.BIND_AUTO_CREATE);
                } catch (Throwable e) {
                    // A failure to bind is reported to the handler instead of being thrown.
                    clientReadyHandler.onError(e);
                }
            }
        }

        @Override
        public IPlayerApi bindAndWait(long waitMs) throws Throwable {
            if(AppContext.getInstance().isMainProcess()) {
                return new PlayerApiImpl(AppContext.getInstance());
            }

            AsyncOnPlayerApiReady await = new AsyncOnPlayerApiReady();
            await.bind(this, waitMs);

            // A delivered API takes precedence over a recorded error. If neither was set before
            // the wait ended, the wait timed out and NotActiveException is thrown.
            if(await.playerApi != null)
                return await.playerApi;
            if(await.error != null)
                throw await.error;
            throw new NotActiveException("service not available");
        }

        public static class PlayerApiServiceConnection implements ServiceConnection {
            public ILogger logger = AppContext.getInstance().getLogger();

            public OnPlayerApiReady readyHandler;
            public Context clientContext;
            public PlayerApiServiceConnection(Context clientContext, OnPlayerApiReady clientReadyHandler) {
                this.clientContext = clientContext;
                this.readyHandler = clientReadyHandler;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The handler is not told of a disconnect, and a wrapper it already received stays
                // in its hands.
                logger.trace(this, "disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    logger.debug(this, "connected");
                    // asInterface returns the stub itself in the same process and a marshalling
                    // Proxy otherwise.
                    PlayerApiServiceA serviceA = PlayerApiServiceA.Stub.asInterface(service);
                    readyHandler.onReady(new PlayerApiServiceA_ClientWrapper(serviceA));
                } catch(Throwable e) {
                    readyHandler.onError(e);
                }
            }
        }

        public static class AsyncOnPlayerApiReady implements OnPlayerApiReady {
            public IPlayerApi playerApi;
            public Throwable error;

            @Override
            public synchronized void onReady(IPlayerApi playerApi) {
                this.playerApi = playerApi;
                notifyAll();
            }

            @Override
            public synchronized void onError(Throwable error) {
                this.error = error;
                notifyAll();
            }

            /**
             * The monitor is held while client.bind runs. A callback on another thread therefore
             * blocks until wait releases the monitor, and a synchronous callback on this thread
             * has already set a field, which skips the wait. Example: waitMs 5000 with no callback
             * returns after about five seconds with both fields null.
             */
            public synchronized void bind(PlayerApiServiceClient client, long waitMs) {
                try {
                    client.bind(this);
                    if(playerApi == null && error == null)
                        wait(waitMs);
                } catch (InterruptedException e) {
                    // Interruption is recorded as the error, so bindAndWait rethrows it.
                    this.error = e;
                }
            }
        }
    }


    public static class PlayerApiServiceA_ClientWrapper implements IPlayerApi {
        public PlayerApiServiceA service;
        public PlayerApiServiceA_ClientWrapper(PlayerApiServiceA sercvice) {
            this.service = sercvice;
        }

        @Override
        public PlayerInfoData getPlayerInfo() {
            try {
                List<String> data = new ArrayList<String>();
                service.getPlayerInfo("getPlayerInfo", data);
                return (PlayerInfoData) new PlayerInfoData().fromListToFields(data);
            } catch(Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

}
