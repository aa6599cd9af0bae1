/*
 * ImageView that decodes an image file in the background and shows it on the UI thread. loadImage
 * hands a BitmapDecoder to the update manager. The decoder holds the view weakly, decodes a
 * power-of-two downsampled bitmap and stores it through setDecodedBitmap. It then posts to the UI
 * invoker, which calls updateDecodedBitmap and tells the load listener about success or failure.
 * decodedBitmap is the handoff between the two threads, guarded by the view's monitor. Once
 * isDestroyed is set, late results are recycled instead of shown. FileImageViewBridge exposes the
 * view as IFileImageView and keeps the pair of alignments used when the aspect ratio is kept.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.AdjustmentType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;
import java.lang.ref.WeakReference;

@Deprecated
public class DefaultFileImageView extends ImageView {

	/**
	 * Volatile so the decoder thread can check it without taking the view's lock.
	 */
	public volatile boolean isDestroyed = false;
	/**
	 * Holds a decoded bitmap from setDecodedBitmap until updateDecodedBitmap shows or recycles it,
	 * then goes back to null.
	 */
	public Bitmap decodedBitmap;
	/**
	 * Null means no tint. getImageTint reports that case as 0.
	 */
	public Integer imageTintColor = null;
	public FileImageViewBridge viewBridge;
	public IFileImageView.IImageLoadListener imageLoadListener;
	
	
	public static class BitmapDecoder implements Runnable{
		
		/**
		 * Weak, so a queued decode does not keep the view reachable. If the view is collected
		 * first, run does nothing.
		 */
		public WeakReference<DefaultFileImageView> sourceRef;
		public String path;
		public int actualWidth;
		public int actualHeight;
		public boolean keepAspectRatio;

		public BitmapDecoder(String path, DefaultFileImageView fv, int actualWidth, int actualHeight, boolean keepAspectRatio) {
			this.path = path;
			this.sourceRef = new WeakReference<DefaultFileImageView>(fv);
			this.actualWidth = actualWidth;
			this.actualHeight = actualHeight;
			this.keepAspectRatio = keepAspectRatio;
		}
		
		@Override
		public void run() {
			DefaultFileImageView fv = this.sourceRef.get();
			if(fv==null) return;
			try{
				Bitmap bitmap = decodeBitmap(path, actualWidth, actualHeight, keepAspectRatio);
				// The result is stored before the destroyed check, so a view destroyed mid-decode
				// gets the bitmap recycled inside setDecodedBitmap.
				fv.setDecodedBitmap(bitmap);
				if(fv.isDestroyed) return;
				Platform.INSTANCE.createUIInvoker(new Runnable(){
					public void run() {
						DefaultFileImageView fv = null;
						// The reference is read and then cleared, so the UI step acts on the view
						// once at most.
						if(sourceRef!=null) fv = BitmapDecoder.this.sourceRef.get();
						if(sourceRef!=null) sourceRef.clear();
						sourceRef = null;
						if(fv!=null){
							try{
								fv.updateDecodedBitmap(actualWidth, actualHeight, keepAspectRatio);
								if(fv.imageLoadListener!=null) fv.imageLoadListener.onSuccess(fv.getFileImageViewBridge());
							}
							catch(Exception ex2){
								AppContext.logger().error(this, "error updating decoded bitmap ", ex2);
							}
						}
					}
				}).start();
			}
			catch(final Throwable ex){
				AppContext.logger().error(this, "error decoding bitmap ", ex);
				// Failures are passed on, on the UI thread, only if a listener is set when
				// decoding fails. The listener gets the exception message.
				if(fv.imageLoadListener!=null) {
					Platform.INSTANCE.createUIInvoker(new Runnable(){
						public void run() {
							DefaultFileImageView fv = null;
							if(sourceRef!=null) fv = BitmapDecoder.this.sourceRef.get();
							if(sourceRef!=null) sourceRef.clear();
							sourceRef = null;
							if(fv!=null){
								if(fv.imageLoadListener!=null){
									try{
										fv.imageLoadListener.onFailure(fv.getFileImageViewBridge(), ex.getMessage());
									}
									catch(Exception ex2){
										AppContext.logger().error(this, "error calling onFailure listener", ex2);
									}
								}
							}
						}
					}).start();
				}
			}
		}
		

		public static Bitmap decodeBitmap(String path, int maxWidth, int maxHeight, boolean keepAspectRatio){
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels, which
			// calculateInSampleSize needs.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			// Calculate inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = calculateInSampleSize(o, maxWidth, maxHeight);

			Bitmap bitmap = BitmapFactory.decodeFile(path, o2);
			// The decoded bitmap is rotated to the orientation that BitmapUtils reads from the
			// file.
			bitmap = BitmapUtils.rotateBitmap(bitmap, BitmapUtils.getBitmapOrientation(path));

			if(bitmap==null){
				// The message tells a missing file apart from one that exists but cannot be
				// decoded, and includes its size.
				StringBuilder errorMessage = new StringBuilder("bitmap decode has failed for '"+path+"'");
				if(path!=null){
					File file = new File(path);
					if(file.exists()) errorMessage.append(" (file exists with size "+file.length()+" but has failed to decode)");
					else errorMessage.append(" (file does not exist)");
				}
				else{
					errorMessage.append(", path is null");
				}
				throw new RuntimeException(errorMessage.toString());
			}
			
			return bitmap;
		}
		
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			// Example: a 4000x3000 image asked to fit 1000x750 gives halves of 2000x1500. Both
			// exceed the target, so the sample becomes 2, and 1000 is not above 1000, so it stays
			// 2. An image no larger than the target keeps 1.
			if (height > reqHeight || width > reqWidth) {
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Calculate the largest inSampleSize value that is a power of 2
				// and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}
		
		@Override
		public String toString() {
			return "DecoderRun "+path;
		}
	}
	
	
	
	
	public DefaultFileImageView(Context context) {
		super(context);
		this.viewBridge = new FileImageViewBridge(this);
	}

	/**
	 * Shares the monitor with updateDecodedBitmap and destroy. A result is either stored before
	 * destroy, which then recycles it, or recycled here.
	 */
	private synchronized void setDecodedBitmap(Bitmap bitmap){
		if(!isDestroyed){
			this.decodedBitmap = bitmap;
		}
		else
			bitmap.recycle();
	}
	
	
	public final synchronized void updateDecodedBitmap(int  actualWidth, int actualHeight, boolean keepAspectRatio) {
		if(!isDestroyed){
			if(decodedBitmap!=null){
				// rx scales the bitmap to the target width and ry to the target height. If fitting
				// by width overflows the height, scaleTypeX is used. Otherwise, if fitting by
				// height overflows the width, scaleTypeY is used. For example, a 100x200 bitmap in
				// 400x400 gives rx 4 and height 800, so scaleTypeX applies. The 0.01 margin keeps
				// an exact match from switching either way.
				if(keepAspectRatio){
					 if(decodedBitmap!=null && 
							 decodedBitmap.getWidth()!=0 && 
							 decodedBitmap.getHeight()!=0 &&
							 viewBridge.scaleTypeX!=null && 
							 viewBridge.scaleTypeY!=null){
						float rx = (float)actualWidth / decodedBitmap.getWidth();
						float ry = (float)actualHeight / decodedBitmap.getHeight();
						if(decodedBitmap.getHeight()*rx > actualHeight+0.01f) 
							this.viewBridge.setScaleType(viewBridge.scaleTypeX);
						else if(decodedBitmap.getWidth()*ry > actualWidth+0.01f) 
							this.viewBridge.setScaleType(viewBridge.scaleTypeY);
					}
				}
				
				setImageBitmap(decodedBitmap);
			}
			// Cleared after display, so the ImageView now owns the bitmap and a later destroy will
			// not recycle it through this field.
			decodedBitmap = null;
		}
		else if(this.decodedBitmap!=null){
			this.decodedBitmap.recycle();
			this.decodedBitmap = null;
		}
		
	}
	
	public void setImageTint(int tint) {
		// The Integer is unboxed for the comparison, so the filter is reapplied only when the tint
		// value actually changes.
		if(this.imageTintColor==null || this.imageTintColor != tint){
			this.imageTintColor = tint;
			applyImageTint();
		}
	}
	
	public void clearImageTint(){
		this.imageTintColor = null;
		clearColorFilter();
	}
	
	public int getImageTint() {
		return this.imageTintColor!=null?imageTintColor:0;
	}
	
	
	public final void applyImageTint() {
		if(this.imageTintColor!=null){
			// SRC_IN paints the tint colour wherever the image has alpha, keeping its shape.
			setColorFilter(imageTintColor, PorterDuff.Mode.SRC_IN);
		}
		else clearColorFilter();
	}

	
	public void loadImage(String path, int actualWidth, int actualHeight, boolean keepAspectRatio) {
		try{
			// Decoding runs on the update manager. A failure to submit the task is reported to the
			// listener right away on the calling thread.
			AppContext.getInstance().getUpdateManager().execute(new BitmapDecoder(path, this, actualWidth, actualHeight, keepAspectRatio));
		}
		catch(Throwable ex){
			try{
				String msg = ex.getMessage();
				if(msg==null) msg = ex.toString();
				AppContext.logger().error(this, "error while loading image "+msg);
				if(imageLoadListener!=null){
					imageLoadListener.onFailure(getFileImageViewBridge(), msg);
				}
			}
			catch(Exception eex){
				AppContext.logger().error(this, "error "+eex.getMessage()+" while calling loading image listener, "+eex.getMessage());
			}
		}
	}

	/**
	 * Drops every image source, then recycles any pending decode result. isDestroyed is set under
	 * the lock, so later decoder results are recycled rather than shown.
	 */
	public synchronized void destroy(){
		AppContext.logger().trace(this, "destroy()");
		setImageBitmap(null);
		
		setImageDrawable(null);
		setImageResource(0);

		if(decodedBitmap!=null){
			decodedBitmap.recycle();
			decodedBitmap = null;
		}
		
		isDestroyed = true;
	}
	

   public FileImageViewBridge getFileImageViewBridge() {
	   return this.viewBridge;
   }
	
	
	
	public class FileImageViewBridge extends ViewBridge implements IFileImageView{

		/**
		 * Read only by updateDecodedBitmap when the aspect ratio is kept. Both must be set for
		 * that adjustment to happen.
		 */
		public ScaleAlignment scaleTypeX;
		public ScaleAlignment scaleTypeY;

		public FileImageViewBridge(DefaultFileImageView view) {
			super(view);
		}
		
		@Override
		public void loadImage(String path, int actualWidth, int actualHeight, boolean keepAspectRatio) {
			DefaultFileImageView.this.loadImage(path, actualWidth, actualHeight, keepAspectRatio);
			
		}

		@Override
		public void setImageLoadListener(IImageLoadListener loadListener) {
			DefaultFileImageView.this.imageLoadListener = loadListener;
		}
		
		@Override public IImageLoadListener getImageLoadListener() { return DefaultFileImageView.this.imageLoadListener; }
		
		@Override
		public void setKeepAspectRatio(boolean keepAspectRatio) {
			// Keeping the aspect ratio maps to FIT_CENTER. Otherwise the image is stretched with
			// FIT_XY.
			DefaultFileImageView.this.setScaleType(keepAspectRatio?ScaleType.FIT_CENTER:ScaleType.FIT_XY);
		}
		
		@Override
		public void setScaleType(ScaleAlignment scaleType) {
			DefaultFileImageView.this.setScaleType(getNativeScale(scaleType));
		}
		
		@Override
		public void setAdjustmentType(AdjustmentType adjustmentType) {
			DefaultFileImageView.this.setScaleType(BitmapUtils.toScaleType(adjustmentType));
			DefaultFileImageView.this.setCropToPadding(true);
		}
		
		@Override
		public void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY) {
			// Only stores the pair for the next decoded bitmap. The current scale type is left
			// unchanged.
			this.scaleTypeX = scaleTypeX;
			this.scaleTypeY = scaleTypeY;
		}
		public ScaleType getNativeScale(ScaleAlignment scaleType){
			// Any alignment not listed falls back to FIT_CENTER.
			switch(scaleType){
				case FIT_XY:
					return ScaleType.FIT_XY;
				case FIT_START:
					return ScaleType.FIT_START;
				case FIT_END:
					return ScaleType.FIT_END;
				case FIT_CENTER:
				default:
					return ScaleType.FIT_CENTER;
			}
		}
		
		@Override
		public void destroy() {
			DefaultFileImageView.this.destroy();			
		}

		@Override
		public double getOriginalHeight() {
			// The sizes come from the drawable now shown, not from the file on disk, so a
			// downsampled decode reports its reduced size.
			return DefaultFileImageView.this.getDrawable().getIntrinsicHeight();
		}

		@Override
		public double getOriginalWidth() {
			return DefaultFileImageView.this.getDrawable().getIntrinsicWidth();
		}
		
		@Override public void setImageTint(int tintColor) { DefaultFileImageView.this.setImageTint(tintColor); }		
		@Override public void clearImageTint() { DefaultFileImageView.this.clearImageTint(); }	
		@Override public int getImageTint() { return DefaultFileImageView.this.getImageTint(); }
		
	}	
}
