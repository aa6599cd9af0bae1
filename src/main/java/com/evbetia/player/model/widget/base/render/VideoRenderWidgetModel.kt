/*
 * Video widget whose video source is a URL passed in through setRenderData and loaded by a child
 * WebVideo. setRenderData and initUpdateHandler may arrive in either order. The initSync lock and
 * two flags make initRenderVideo run only after both have happened. Lifecycle calls such as
 * activation, termination, retries and access marks are forwarded to the child. Media and load
 * queries prefer the child unless it reports an error, and then fall back to the base widget.
 */
package com.evbetia.player.model.widget.base.render

import com.evbetia.player.model.ModelLoadInfo
import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.base.IAsyncModelListener
import com.evbetia.player.model.base.IMediaFile
import com.evbetia.player.model.update.NotifyUpdateHandler
import com.evbetia.player.model.widget.VideoWidgetModel
import com.evbetia.player.model.widget.base.IRenderTargetModel
import com.evbetia.player.model.widget.base.WebVideo
import java.io.File

class VideoRenderWidgetModel : VideoWidgetModel(), IRenderTargetModel, IMediaFile {

	/**
	 * While false, getMedia returns null and the load queries return false. A null URL sets it
	 * true immediately.
	 */
	@Volatile
	var isRenderDataInitialized: Boolean = false
		private set

	@Volatile
	private var isRenderDataSet: Boolean = false
	@Volatile
	private var isDefaultInitialized: Boolean = false
	private val initSync = Any()

	@Volatile
	var url: CharSequence? = null
		private set

	@Volatile
	private var webVideo: WebVideo? = null

	/**
	 * If render data arrived first, the deferred video is started here under the same lock that
	 * setRenderData uses.
	 */
	override fun initUpdateHandler() {
		super.setUpdateHandler(NotifyUpdateHandler(this))
		synchronized(initSync){
			isDefaultInitialized = true
			if(isRenderDataSet){
				if(url != null)
					initRenderVideo();
				else{
					// With no URL there is nothing to load. The widget counts as initialized and
					// dispatches update LOAD_COMPLETE if it is already loaded.
					isRenderDataInitialized = true
					if(super.isLoadComplete()){
						dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
					}
				}

			}
		}
	}

	/**
	 * data must be a CharSequence or null, or the cast throws. A new URL fully detaches the old
	 * WebVideo, removing its listener, deactivating its updates and terminating it, before
	 * replacing it.
	 */
	override fun setRenderData(data: Any?, displayLabel: String?, cachePrefix: String?, id: String?) {
		isRenderDataSet = true
		val url = data as CharSequence?
		this.url = url
		if (url != null) {
			isRenderDataInitialized = false
			if (webVideo != null) {
				webVideo!!.removeModelListener(videoListener)
			}
			if (webVideo != null) {
				webVideo!!.deactivateUpdate()
			}
			if (webVideo != null) {
				webVideo!!.terminate()
			}

			// assigning, new video is not initialized yet
			webVideo = WebVideo(displayLabel, url, cachePrefix, "$renderId.$id")
			if (webVideo != null) {
				webVideo!!.setParent(this)
			}

			// Before default initialization the start is deferred; initUpdateHandler will call
			// initRenderVideo later.
			synchronized(initSync){
				if(isDefaultInitialized)
					initRenderVideo()
			}
		}
		else{
			// With no URL there is nothing to load. LOAD_COMPLETE is dispatched only if default
			// initialization already ran and the base widget has loaded.
			synchronized(initSync){
				isRenderDataInitialized = true
				if(isDefaultInitialized && super.isLoadComplete()){
					dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
				}
			}

		}
	}

	/**
	 * Setting the flag first makes a second call for the same video do nothing.
	 */
	private fun initRenderVideo(){
		if (!isRenderDataInitialized) {
			isRenderDataInitialized = true

			if (webVideo != null) {
				webVideo!!.addModelListener(videoListener)
			}
			if (webVideo != null) {
				webVideo!!.init(order)
			}
			if (webVideo != null) {
				webVideo!!.runUpdate()
			}
		}
	}

	/**
	 * Forwards each update type from the WebVideo through this widget's handler in onBeforeUpdate;
	 * onUpdate ignores the notification.
	 */
	var videoListener: IAsyncModelListener<WebVideo> = object : IAsyncModelListener<WebVideo> {
		override fun onUpdate(info: ModelUpdateInfo<out WebVideo>) {
		}

		override fun onBeforeUpdate(info: ModelUpdateInfo<out WebVideo>): Boolean {
			updateHandler.dispatchUpdate(info.updateType)
			return false
		}
	}

	override fun getMedia(): File? {
		return if (isRenderDataInitialized) {
			// An errored video falls back to the base widget's media rather than returning the
			// video's file.
			if (webVideo != null && !webVideo!!.hasError()) webVideo!!.media else super.getMedia()
		} else null
	}

	override fun runUpdate() {
		super.runUpdate()
		if (webVideo != null) {
			webVideo!!.runUpdate()
		}
	}

	override fun activateUpdate() {
		// The isUpdateActive guard keeps a repeated activation from reaching the child twice.
		if (!isUpdateActive) {
			super.activateUpdate()
			if (webVideo != null) {
				webVideo!!.activateUpdate()
			}
		}
	}

	override fun activateUpdateIfExpired() {
		if (!isUpdateActive) {
			super.activateUpdate()
			if (webVideo != null) {
				webVideo!!.activateUpdateIfExpired()
			}
		}
	}

	override fun deactivateUpdate() {
		if (isUpdateActive) {
			super.deactivateUpdate()
			if (webVideo != null) {
				webVideo!!.deactivateUpdate()
			}
		}
	}

	override fun terminate() {
		super.terminate()
		if (webVideo != null) {
			webVideo!!.terminate()
		}
	}

	@Synchronized
	override fun resetFailedDownloads() {
		super.resetFailedDownloads()
		if (webVideo != null) {
			webVideo!!.resetFailedDownloads()
		}
	}

	@Synchronized
	override fun retryFailedDownloads(): Boolean {
		// The non-short-circuit `or` makes the WebVideo retry run even when the base retry already
		// returned true.
		return super.retryFailedDownloads() or
				if (webVideo != null) webVideo!!.retryFailedDownloads() else false
	}

	/**
	 * Example: a WebVideo with an error and a non-null URL yields false. A missing video with a
	 * null URL yields true.
	 */
	override fun isCompletelyLoaded(): Boolean {
		return if (isRenderDataInitialized) {
			if (webVideo != null && !webVideo!!.hasError()) {
				val ready: Boolean = webVideo!!.isCompletelyLoaded()
				if (ready) {
					if (webVideo!!.media == null) {
						// Only logged; the value computed from the child is still returned
						// unchanged.
						logError("image is ready but no media '" + webVideo!!.url + "', media '" + webVideo!!.media + "'")
					}
				}
				ready
			} else {
				url == null
			}
		} else {
			false
		}
	}

	override fun isLoadingElementsFinished(): Boolean =
		if (isRenderDataInitialized) {
			// An absent or errored video counts as finished, so waiting on this widget ends
			// instead of hanging on a failed load.
			if (webVideo != null && !webVideo!!.hasError()) webVideo!!.isLoadingElementsFinished else true
		} else false

	override fun getLoadingElements(loadingList: MutableList<ModelLoadInfo>) {
		// This widget is always listed first. The child's or the base widget's elements follow
		// only after initialization.
		loadingList.add(ModelLoadInfo(this))
		if (isRenderDataInitialized) {
			if (webVideo != null && !webVideo!!.hasError()) webVideo!!.getLoadingElements(
				loadingList
			) else super.getLoadingElements(
				loadingList
			)
		}
	}

	override fun markAccessed() {
		super.markAccessed()
		if (webVideo != null) {
			webVideo!!.markAccessed()
		}
	}
}
