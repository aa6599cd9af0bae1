/*
 * Runs the actions a widget model lists under its onFinish triggers. handleOnFinish walks that
 * list and passes each action to handleAction. handleAction looks up the action name and sends it
 * to one of five handlers: raise an event, show a web popup, send events to players by IP, open an
 * external app, or make an HTTP request. Any failure or unknown name goes to
 * showPerformActionError. That method logs it and can show an on-screen notice.
 */
package com.evbetia.player.ui.widget.actions

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.service.touch.http.TouchHttpRequestService
import com.evbetia.player.model.update.HttpUpdateHandlerLoader
import com.evbetia.player.model.update.IHttpConnHandler
import com.evbetia.player.model.update.NotifyUpdateHandler
import com.evbetia.player.model.widget.base.ActionData
import com.evbetia.player.model.widget.base.WidgetModel
import com.evbetia.player.model.widget.touch.TouchSendEventIHttpConnectionHandler
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.widget.actions.Actions.*
import com.evbetia.player.ui.widget.base.WidgetBase
import com.evbetia.player.util.CollectionsUtil

import java.io.IOException
import java.util.concurrent.Executors

import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.exception.ExceptionUtils
import org.koin.java.KoinJavaComponent

class ActionsHandler(
    private val model: WidgetModel<*>,
    private val widget: WidgetBase<*>
) {
    /**
     * Koin's inject returns a Lazy, so each dependency is only resolved when .value is first read.
     */
    private val eventsHandler = KoinJavaComponent.inject<EventsHandler>(EventsHandler::class.java)
    private val appContext = KoinJavaComponent.inject<IAppContext>(IAppContext::class.java)

    /**
     * This reads appContext.value during construction, so IAppContext must already be registered
     * in Koin when the handler is built.
     */
    private val logger = appContext.value.logger
    /**
     * The trigger holder is captured once, so if the model later gets a new actionTriggers object,
     * this handler won't see it.
     */
    private val triggers = model.actionTriggers

    fun getModel() = model

    fun handleOnFinish() {
        try {
            // Null entries are skipped with a warning. handleAction catches its own failures, so
            // one bad action does not stop the rest.
            triggers?.onFinish?.forEach { action ->
                if (action != null) {
                    handleAction(action)
                    logger.trace(this, "Action: $action")
                } else logger.warn(this, "action is null")
            }
        } catch (e: Exception) {
            logger.error(this, "handleOnFinishTriggers Error", e)
        }
    }

    private fun handleAction(actionData: ActionData) {
        try {
            val action = actionData.action

            // Names with no known action reach the else branch. There the action name is wrapped
            // in a Throwable so it shows in the error report.
            when (Actions.getTouchWidgetActionByActionName(action)) {
                ACTION_CREATIVE -> eventsHandler.value.onEvent(listOf("MOUSE:TOUCH_WIDGET"), actionData.targetCreativeKey)
                ACTION_OPEN_WEB_PAGE -> {
                    val popupProps = actionData.webPopup
                    val playerPresenter = widget.root.playerPresenter
                    // If either the popup properties or the presenter is missing, nothing happens
                    // and nothing is logged.
                    if (popupProps != null && playerPresenter != null) {
                        playerPresenter.showWidgetWebpagePopup(popupProps)
                    }
                }
                ACTION_SEND_EVENT -> sendEvent(actionData)
                ACTION_OPEN_APPLICATION -> openExternalApplication(actionData)
                ACTION_SEND_HTTP_REQUEST -> sendHttpRequest(actionData)
                else -> showPerformActionError(Throwable(action))
            }
        } catch (ex: Exception) {
            showPerformActionError(ex)
        }
    }

    private fun sendHttpRequest(actionData: ActionData) {
        // A new request service is built for each request, using the shared events handler and
        // remote event properties store.
        val requestService = TouchHttpRequestService(
            eventsHandler.value, appContext.value.remoteEventPropertiesStore
        )
        requestService.performHttpRequest(getHttpRequestUrl(actionData))
    }

    fun getHttpRequestUrl(actionData: ActionData): String = actionData.httpRequest.url

    fun sendEvent(actionData: ActionData) {
        // A non-empty playerIps list takes precedence, and playerIp is ignored then. For example,
        // ips [a, b] plus playerIp c sends only to a and b. If both are empty, only an error is
        // logged.
        if (!CollectionsUtil.isEmpty(actionData.event.playerIps)) {
            for (ip in actionData.event.playerIps) {
                sendEventByIp(actionData, ip)
            }
        } else if (!StringUtils.isEmpty(actionData.event.playerIp)) {
            sendEventByIp(actionData, actionData.event.playerIp)
        } else {
            AppContext.logger().error(this, "setEvent error: ip is empty")
        }
    }

    private fun sendEventByIp(actionData: ActionData, ip: String) {
        // Each IP gets its own single-thread executor, so sends to several players run in parallel
        // and off the caller's thread. Only IOException and InterruptedException are caught inside
        // the task.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val loader = HttpUpdateHandlerLoader()
            val httpConnHandler: IHttpConnHandler = TouchSendEventIHttpConnectionHandler(actionData.event)
            val updateHandler = NotifyUpdateHandler(model)
            val url = actionData.event.getPlayerFullUrl(ip)
            // The cache key includes the IP, so the loader keeps a separate entry for each target
            // player.
            val cacheKey = "touchWidgetModel.sendEvent.$ip"

            try {
                loader.loadData(updateHandler, url, cacheKey, httpConnHandler, null)
            } catch (e: IOException) {
                AppContext.logger().error(this, "sendEventByIp error:", e)
            } catch (e: InterruptedException) {
                AppContext.logger().error(this, "sendEventByIp error:", e)
            }
        }
        // The queued send still runs; the thread then ends.
        executor.shutdown()
    }

    private fun showPerformActionError(throwable: Throwable) {
        AppContext.logger().error(this, "failed to perform touch action", throwable)
        // The notice is shown only when notifications are on, and it includes the full stack trace
        // text.
        if (appContext.value.sharedStore.isNotifyOn) {
            Platform.UI.showScreenNotification(
                widget.view,
                "failed to perform touch action: ${ExceptionUtils.getStackTrace(throwable)}"
            )
        }
    }

    private fun openExternalApplication(actionData: ActionData) {
        val applicationModel = actionData.application

        Platform.UI.openExternalApplication(
            applicationModel.applicationName,
            applicationModel.additionalParameters
        )
    }
}
