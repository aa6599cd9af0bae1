/*
 * Shows a loading panel inflated from a layout resource and fills its title with a download
 * progress count. Callers hold the view's bridge and pass it the list of models being loaded. The
 * bridge forwards the list to setDownloadText, which summarizes it and formats the finished and
 * total counts into a string resource.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.model.ModelLoadDisplayInfo;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IModelLoadingView;

import java.util.List;

public class ModelLoadingView extends RelativeLayout{
	public final View loadView;
	public final TextView titleText;
	public final ModelLoadingViewBridge viewBridge;
	
    {
    	// Instance initializers run before the constructor body, so the bridge exists before
    	// inflation.
    	viewBridge = new ModelLoadingViewBridge(this);
    }
	
	public ModelLoadingView(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true, inflate adds the layout's content to this view and returns this
		// view itself; findViewById then searches the inflated children.
		loadView = inflater.inflate(R.layout.loadingview, this, true);
		titleText = (TextView) loadView.findViewById(R.id.tvLoading);
	}

	private void setDownloadText(List<ModelLoadInfo> loadingList){
		ModelLoadDisplayInfo displayInfo = ModelLoadDisplayInfo.getLoadDisplayInfo(loadingList, null, null);
		String title = getContext().getResources().getString(R.string.downloading_progress, displayInfo.finishedCount, displayInfo.loadCount);
		titleText.setText(title);
	}

	public IModelLoadingView getModelLoadingViewBridge(){
		return viewBridge;
	}

	public static class ModelLoadingViewBridge extends ViewBridge implements IModelLoadingView{
		public ModelLoadingView view;

		public ModelLoadingViewBridge(ModelLoadingView view) {
			super(view);
			this.view = view;
		}

		@Override
		public void setLoadingList(List<ModelLoadInfo> loadingList) {
			view.setDownloadText(loadingList);
		}

	}

}
