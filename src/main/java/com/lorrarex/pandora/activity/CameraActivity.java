/*
 * Runs a full-screen camera preview that waits for the camera's own face reports to place a face
 * inside a fixed box, then takes a picture; it can also take an image picked from the gallery.
 * Either image becomes a saved face crop that is handed to ExecuteActivity. Face reports reach
 * MainHandler on the main thread, and handleFaces calls takePicture. The JPEG then goes through
 * ImageHandleTask and handlePicture on a pool thread, where cropping and rotation for the device
 * model run before prepareFaceDetect and detectFace. Those two methods and cropFaceRegion share
 * the sourceBitmap, faceBitmap, faceDetector and detectedFaces fields and must run in that order.
 * isProcessing holds off new captures while one is handled, isFromCamera picks camera or gallery
 * handling, and isPickingAlbum keeps onResume from resetting both while a gallery result is
 * pending.
 */
package com.lorrarex.pandora.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrarex.pandora.R;
import com.lorrarex.pandora.camera.CameraInterface;
import com.lorrarex.pandora.camera.CameraSurfaceView;
import com.lorrarex.pandora.camera.GoogleFaceDetect;
import com.lorrarex.pandora.manager.Logger;
import com.lorrarex.pandora.util.DeviceHelper;
import com.lorrarex.pandora.view.FaceView;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends BaseActivity{

	/**
	 * Build.MODEL of the running device; handlePicture compares it with primaryModel and
	 * secondaryModel to decide between rotating the whole JPEG and cropping it first.
	 */
	private static final String deviceModel = Build.MODEL;
	
	CameraSurfaceView surfaceView = null;

	/**
	 * Stays -1 until adjustPreviewSize stores the screen ratio; openCamera passes it to
	 * startPreview.
	 */
	float screenRatio = -1f;
	
	ImageView albumButton;
	ImageView switchCameraButton;
	ImageView flashButton;

	FaceView faceView;
	
	private MainHandler mainHandler = null;
	
	GoogleFaceDetect googleFaceDetect = null;
	
	/**
	 * One-slot array that FaceDetector.findFaces fills; prepareFaceDetect allocates a new one for
	 * each image, and detectFace sets it to null after a face is saved.
	 */
	FaceDetector.Face detectedFaces[];
	
	FaceDetector faceDetector = null;
	
	Camera.Face firstFace;
	
	Button actionButton = null;
	
	ImageView scanImageView;
	
	final int orientation = 1;
	
	/**
	 * The image handed to detection, after any rotation, crop or scaling; detectFace recycles it
	 * once a face is saved.
	 */
	Bitmap sourceBitmap = null;
	/**
	 * Mutable RGB_565 copy of sourceBitmap, the pixel format android.media.FaceDetector works on;
	 * cropFaceRegion reads its size and pixels.
	 */
	Bitmap faceBitmap = null;
	
	/**
	 * Starts true and is refreshed by openCamera; it selects the detection box in isFaceInFrame
	 * and, together with isFromCamera, whether detectFace mirrors the crop.
	 */
	private boolean isBackCamera = true;
	
	private boolean flashOn = false;
	
	/**
	 * Gate for takePicture: while it is true, face reports start no new capture. takePicture sets
	 * it, onResume sets it for one second and a gallery result sets it; it is cleared when the
	 * picture or gallery task finishes or when detection finds no face.
	 */
	boolean isProcessing = false;
	
	/**
	 * True for JPEGs from the camera and false while a gallery image is handled; handlePicture
	 * uses it to pick the decode path, and detectFace uses it to decide on mirroring.
	 */
	boolean isFromCamera = true;
	
	/**
	 * Set once the picker is launched. While it is true, onResume skips its one-second hold, so it
	 * does not overwrite the flags that onActivityResult, which Android calls before onResume, has
	 * just set for the gallery task.
	 */
	boolean isPickingAlbum = false;
	
	/**
	 * True only between onResume and onPause; previewCallback ignores frames otherwise.
	 */
	boolean isResumed = false;
	
	
	
	/**
	 * Device models for which handlePicture rotates the full JPEG without the fixed crop.
	 */
	private String secondaryModel = "N5117";
	private String primaryModel = "HUAWEI P7-L00";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		initViews();
		// adjustPreviewSize reads surfaceView, so it must run after initViews has looked the views
		// up.
		adjustPreviewSize();
		// The handler is created here, on the main thread, before GoogleFaceDetect, which receives
		// it; CameraInterface then gets that detector as its face detection listener.
		mainHandler = new MainHandler();
		googleFaceDetect = new GoogleFaceDetect(getApplicationContext(), mainHandler);
		CameraInterface.getInstance().setFaceDetectionListener(googleFaceDetect);
		final BtnListeners btnListeners = new BtnListeners();
		albumButton.setOnClickListener(btnListeners);
		switchCameraButton.setOnClickListener(btnListeners);
		flashButton.setOnClickListener(btnListeners);
	}


	private void initViews() {
		surfaceView = findViewById(R.id.camera_surfaceview);
		albumButton = findViewById(R.id.imagebutton_album_select);
		switchCameraButton = findViewById(R.id.imagebutton_switch_camera);
		flashButton = findViewById(R.id.imagebutton_flash);
		faceView = findViewById(R.id.face_view);
		
		CameraInterface.getInstance().startFaceDetection();
		
		final int numberOfCameras = Camera.getNumberOfCameras();
		// switchCamera alternates between camera ids 0 and 1, so with a single camera the switch
		// button is hidden and disabled.
		if (numberOfCameras == 1) {
			switchCameraButton.setVisibility(View.INVISIBLE);
			switchCameraButton.setEnabled(false);
		}

		scanImageView = findViewById(R.id.imageview_scan);
		// The flash button starts hidden; openCamera shows it only when the camera it opened is
		// the back one.
		flashButton.setVisibility(View.INVISIBLE);
		flashButton.setEnabled(false);
		startScanAnimation();
		loadLatestThumbnail();
	}


	/**
	 * Slides the scan line from the top of its parent to 95% of the parent's height in one second
	 * and back, repeating without end.
	 */
	private void startScanAnimation() {
		scanImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		final int fromXType = Animation.RELATIVE_TO_PARENT;
		final int toXType = Animation.RELATIVE_TO_PARENT;
		final int fromYType = Animation.RELATIVE_TO_PARENT;
		final int toYType = Animation.RELATIVE_TO_PARENT;
		final float fromX = 0f;
		final float toX = 0f;
		final float fromY = 0f;
		final float toY = 0.95f;
		TranslateAnimation translateAnimation = new TranslateAnimation(fromXType, fromX, toXType, toX, 
				fromYType, fromY, toYType, toY);
		translateAnimation.setDuration(1000);
		translateAnimation.setRepeatCount(Animation.INFINITE);
		translateAnimation.setRepeatMode(Animation.REVERSE);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
				scanImageView.setLayerType(View.LAYER_TYPE_NONE, null);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}});
		scanImageView.startAnimation(translateAnimation);
	}

	/**
	 * Stretches the preview surface to the full screen size and keeps the screen ratio for later
	 * calls to startPreview.
	 */
	private void adjustPreviewSize() {
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		Point screenSize = DeviceHelper.getScreenSize(this);
		layoutParams.width = screenSize.x;
		layoutParams.height = screenSize.y;
		screenRatio = DeviceHelper.getScreenRatio(this);
		surfaceView.setLayoutParams(layoutParams);
	}


	/**
	 * Bound to the main thread's looper, because onCreate creates it there. what 0 carries a
	 * Camera.Face[] in obj; what 1 is sent 1.5 s after takePicture or openCamera to restart face
	 * detection.
	 */
	private class MainHandler extends Handler{

		@Override
		public void handleMessage(final Message msg) {
			
			switch(msg.what){
			
			case 0: // faces reported by the camera
				handleFaces((Camera.Face[])msg.obj);
				break;
			case 1: // preview has started
				onPreviewStarted();
				break;
			default:
				break;
			
			}
					
			super.handleMessage(msg);
		}
		
	
	};

	/**
	 * Takes at most one picture per report: the first face that lies in the box triggers
	 * takePicture and the loop stops, and takePicture ignores the call while isProcessing is set.
	 * firstFace receives faces[0] of that report, whichever face passed the check.
	 */
	private void handleFaces(Camera.Face[] faces) {
		if (faces != null && faces.length > 0) {
			for(Camera.Face face : faces){
				if (isFaceInFrame(face.rect)) {
					firstFace = faces[0];
					takePicture();
					break;
				}
			}
		}
	}
	

	/**
	 * Camera.Face rects use the -1000..1000 preview coordinate space. A face passes when each edge
	 * lies in its band, so it sits inside an outer box and is large enough to reach an inner one;
	 * the front-camera bands are the back-camera bands mirrored left to right. Example: left -400,
	 * right 200, top -300, bottom 300 passes for the back camera, but for the front camera left
	 * must exceed -360, so it fails.
	 */
	private boolean isFaceInFrame(Rect rect) {
		return isBackCamera ? 
				rect.left > -622 && rect.right < 360
					&& rect.top > -636 && rect.bottom < 636
					&& rect.left < -327 && rect.right > 65
					&& rect.top < -268 && rect.bottom > 268
				:
				rect.left > -360 && rect.right < 622
					&& rect.top > -636 && rect.bottom < 636
					&& rect.left < -65 && rect.right > 327
					&& rect.top < -268 && rect.bottom > 268;
	}

	/**
	 * isProcessing is raised before the capture so that face reports arriving in the meantime do
	 * not queue more pictures. The JPEG bytes go to ImageHandleTask on the thread pool, and its
	 * onPostExecute lowers the flag again.
	 */
	private void takePicture(){
		if (!isProcessing) {
			isProcessing = true;
			
			CameraInterface.getInstance().takePicture(new CameraInterface.TakePictureListener() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					isFromCamera = true;
					new ImageHandleTask(data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				}
			});
			Logger.debug("UI","takePicture--CAMERA_HAS_STARTED_PREVIEW");
			mainHandler.sendEmptyMessageDelayed(1, 1500);
		}
	}
	
	/**
	 * Registered on the camera 200 ms after onResume or openCamera; it only logs, and only while
	 * the activity is resumed.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (!isResumed) {
				return;
			}
			Logger.debug("UI","previewCallback--CAMERA_FACE_DETECTION");
		}
		
	};
	
	/**
	 * Runs handlePicture for one JPEG off the UI thread; onPostExecute runs back on the UI thread,
	 * hides the loading view and lets the next capture in.
	 */
	class ImageHandleTask extends AsyncTask<Void, Void, Void>{
		
		private byte[] jpegData;

		public ImageHandleTask(byte[] jpegData) {
			this.jpegData = jpegData;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			hideLoading();
			Logger.debug("UI","onPostExecute");
			isProcessing = false;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			Logger.debug("UI","doInBackground");
			handlePicture(jpegData);
			return null;
		}
		
	}

	/**
	 * Synchronized on the activity, like prepareFaceDetect and detectFace, so a camera task and a
	 * gallery task cannot work on the shared bitmap and detector fields at the same time. It
	 * decodes the JPEG, rotates it by 90 degrees for the back camera or -90 for the front, and
	 * passes the result to prepareFaceDetect.
	 */
	private synchronized void handlePicture(byte[] data) {
		
		try {
			if (isFromCamera) {
				long startTime = System.currentTimeMillis();
				Logger.debug("UI","handlePicture  isFromCamera  data:"+data.length);
				Bitmap jpegBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

				// On the two listed models the whole frame is rotated; on other devices it is
				// cropped first.
				if (primaryModel.equals(deviceModel) || secondaryModel.equals(deviceModel)) {

					Bitmap exactBitmap = rotateBitmap(isBackCamera()?90:-90, jpegBitmap);
					prepareFaceDetect(exactBitmap);
					jpegBitmap.recycle();
				} else {
					// The crop is given in an 800x1280 reference frame and scaled to the real JPEG
					// size. It starts at 150/800 of the width and 230/1280 of the height and spans
					// 500/800 and 680/1280 of them. For a 1600x2560 JPEG that gives x 300, y 460,
					// width 1000 and height 1360.
					float left = 150;
					float top = 230;
					float right = 300;
					float bottom = 600;
					
					int cropRectWidth = (int)(jpegBitmap.getWidth()-(right*(jpegBitmap.getWidth()/800f)));
					int cropRectHeight = (int)(jpegBitmap.getHeight()-(bottom*(jpegBitmap.getHeight()/1280f)));
					
					Bitmap exactBitmap = Bitmap.createBitmap(jpegBitmap, 
							(int)(left*(jpegBitmap.getWidth()/800f)), 
							(int)(top*(jpegBitmap.getHeight()/1280f)),
							cropRectWidth, 
							cropRectHeight);
					Bitmap rotatedBitmap = rotateBitmap(isBackCamera()?90:-90, exactBitmap);
					Logger.debug("YSL","handlePicture:startTime:" + (System.currentTimeMillis() - startTime) + " threadId" + Thread.currentThread().getName());
					prepareFaceDetect(rotatedBitmap);
					
					// Both intermediate bitmaps are recycled only after prepareFaceDetect has
					// returned, because detection reads the rotated bitmap made from them.
					jpegBitmap.recycle();
					exactBitmap.recycle();
					
				}
			}else{
				Bitmap jpegBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				prepareFaceDetect(jpegBitmap);
			}
		} catch (Exception e) {
			// An exception clears isProcessing so that the next face report can take a new
			// picture.
			isProcessing = false;
			Logger.debug("UI",Log.getStackTraceString(e));
		}
	}
	/**
	 * 将Bitmap旋转degrees角度
	 * @param degrees 旋转角度
	 * @param bitmap
	 * @return 旋转后的Bitmap
	 */
	public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
		
		Logger.debug("UI","rotaingImageView  bitmap:"+(bitmap==null?true:false));	
		
		// Rotates about the origin; createBitmap fits the output to the rotated bounds, so a
		// 400x300 bitmap turned 90 degrees comes back as 300x400. The input is not recycled here.
		Matrix m = new Matrix();
		m.postRotate(degrees);
		System.out.println("angle2=" + degrees);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, true);
		return bitmap;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Unless a gallery pick is returning, captures are held off for one second after resuming,
		// and isFromCamera is then set back to true.
		if (!isPickingAlbum) {
			isProcessing = true;
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isProcessing = false;
					isFromCamera = true;
				}
			}, 1000);
		}
		isResumed = true;
		// After 200 ms the preview callback is set before face detection is restarted, the same
		// sequence openCamera uses.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//set preview callback firstly. 
				CameraInterface.getInstance().setPreviewCallback(previewCallback);
				CameraInterface.getInstance().startFaceDetection();
			}
		}, 200);
		
		
		// flashOn is reset to false, and the button shows the icon the click handler uses for
		// flash off.
		flashOn = false;
		flashButton.setImageResource(R.drawable.shot_flash_on);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// isResumed drops to false, so previewCallback stops handling frames.
		isResumed = false;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The camera is shared through the CameraInterface singleton, so it is stopped and
		// released when the activity is destroyed.
		CameraInterface.getInstance().stopCamera();
		CameraInterface.getInstance().release();
	}

	/**
	 * (id + 1) % 2 alternates between ids 0 and 1: from 0 it opens 1, and from 1 it opens 0.
	 * releaseCamera does nothing; openCamera stops the current camera itself.
	 */
	private void switchCamera() {
		releaseCamera();
		final int cameraIndex2Open = (CameraInterface.getInstance().getCameraId() + 1) % 2;
		openCamera(cameraIndex2Open);
	}


	/**
	 * Stops the current camera, opens the given one and starts its preview at screenRatio. It
	 * schedules the detection restart at 1.5 s and the preview callback plus detection at 200 ms,
	 * then updates isBackCamera and the flash button for the new camera.
	 */
	private void openCamera(int cameraIndex) {
		CameraInterface.getInstance().stopCamera();
		CameraInterface.getInstance().openCamera(this, null, cameraIndex);
		CameraInterface.getInstance().startPreview(surfaceView, surfaceView.getSurfaceHolder(), screenRatio);
		mainHandler.sendEmptyMessageDelayed(1, 1500);
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//set preview callback firstly. 
				CameraInterface.getInstance().setPreviewCallback(previewCallback);
				CameraInterface.getInstance().startFaceDetection();
			}
		}, 200);
		
		
		// The field is refreshed from the opened id, so isFaceInFrame and detectFace apply the new
		// camera's rules.
		isBackCamera = isBackCamera();
		if (isBackCamera) {
			flashButton.setVisibility(View.VISIBLE);
			flashButton.setEnabled(true);
		} else {
			flashButton.setVisibility(View.INVISIBLE);
			flashButton.setEnabled(false);
		}
	}
	
	/**
	 * True exactly when the current id is even: id 0 gives (0+1)%2 = 1, so back; id 1 gives 0, so
	 * front.
	 */
	private boolean isBackCamera() {
		return (CameraInterface.getInstance().getCameraId() + 1) % 2 != 0;
	}
	
	private void onPreviewStarted() {
		// A picture stops face detection with the preview, so it is started again here.
		CameraInterface.getInstance().startFaceDetection();
	}


	private void releaseCamera() {
		
	}

	/**
	 * Keeps the given bitmap as sourceBitmap, makes the RGB_565 copy and builds a detector for
	 * that width and height that reports at most one face. It then runs detectFace on the same
	 * thread, inside the same lock.
	 */
	public synchronized void prepareFaceDetect(final Bitmap bitmap) {
		long startTime = System.currentTimeMillis();
		Logger.debug("UI","faceDetect  bitmap:"+(bitmap==null?true:false));	
		
		sourceBitmap =bitmap;

		faceBitmap = sourceBitmap.copy(Bitmap.Config.RGB_565, true);
		int w = faceBitmap.getWidth();
		int h = faceBitmap.getHeight();
		Log.i("TAG", "待检测图像: w = " + w + "h = " + h);
		// 创建人脸检测器
		faceDetector = new FaceDetector(w, h, 1);
		detectedFaces = new FaceDetector.Face[1];

		detectFace();
		Logger.debug("YSL","initFaceDetect:startTime:" + (System.currentTimeMillis() - startTime) + " threadId" + Thread.currentThread().getName());

	}
	
	/**
	 * bound is the box detectFace builds from the eye distance d, about 2d wide and 2d + 130 high.
	 * The 4000 area limit therefore rejects d = 12 (about 24 x 154 = 3696) and keeps d = 13 (about
	 * 26 x 156 = 4056).
	 */
	public boolean isValidFace(Rect bound) {
		final int w = bound.width();
		final int h = bound.height();
		final int s = w * h;
		Log.i("TAG", "人脸 宽w = " + w + "高h = " + h + "人脸面积 s = " + s);
		// 人脸面积最小要求4000
		if (s < 4000) {
			Log.i("TAG", "无效人脸，舍弃.");
			return false;
		} else {
			Log.i("TAG", "有效人脸，保存.");
			return true;
		}
	}
	
	public synchronized void detectFace() {
		long startTime = System.currentTimeMillis();
		// Needs prepareFaceDetect to have set faceDetector, faceBitmap and detectedFaces for the
		// current image; n is the number of faces found, which is 0 or 1 here.
		int n = faceDetector.findFaces(faceBitmap, detectedFaces);
		Logger.debug("YSL","detectFace:startTime:" + (System.currentTimeMillis() - startTime) + " threadId" + Thread.currentThread().getName());
		Logger.info("UI", "检测到人脸：" + "n = " + n);
		
		if (n > 0	&& detectedFaces != null
				&& detectedFaces.length > 0
				&& detectedFaces[0] != null) {
			
			Logger.debug("UI","face:---" + (detectedFaces==null?true:false) );
			
			
			FaceDetector.Face f = detectedFaces[0];
			PointF mid = new PointF();
			Rect r;
	
			if (f == null) {
				// NO FACES DETECTED
				Logger.debug("UI","detectFace: f = null");
			} else {
				
				final float dis = f.eyesDistance();
				f.getMidPoint(mid);
				int distance = (int) dis;
				Point mLeftPoint = new Point((int) (mid.x - dis / 2),
						(int) mid.y);
				Point mRightPoint = new Point((int) (mid.x + dis / 2),
						(int) mid.y);
	
				
				// The face box spans one eye distance left and right of the midpoint between the
				// eyes, and extends 50 px further above and 80 px further below. For d = 40 at
				// midpoint (200, 300) it is left 160, top 210, right 240, bottom 420.
				r = new Rect((int) (mid.x - distance),
						(int) (mid.y - distance - 50),
						(int) (mid.x + distance),
						(int) (mid.y + distance + 80));
				
				Log.i("TAG", "左眼坐标 x = " + (mLeftPoint.x)+ "y = "+(mLeftPoint.y)+"   dis:"+dis);
	
				if (isValidFace(r)) {
					
					
					Log.d("TAG", getExternalFilesDir(Environment.DIRECTORY_PICTURES)+File.separator+"abc.jpg");
					// Every face is saved under the same file name, so each crop replaces the one
					// before.
					final String filePath=getExternalFilesDir(Environment.DIRECTORY_PICTURES)+File.separator+"abc.jpg";
					
					Bitmap croppedBitmap = cropFaceRegion(r);
					// Only front-camera captures are mirrored; gallery images keep their
					// orientation.
					if (!isBackCamera && isFromCamera) {
						croppedBitmap = mirrorBitmap(croppedBitmap, croppedBitmap.getWidth(), croppedBitmap.getHeight());
					}
					
					
					try {
						FileOutputStream out = new FileOutputStream(filePath);
						croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
						
						
						// The toast, the flag reset and the start of ExecuteActivity, with the
						// file path under "faceImage", run on the UI thread; the time shown is
						// measured from the start of detectFace.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Logger.debug("UI","打码时间:"+(System.currentTimeMillis() - startTime)+" ms");
								Toast.makeText(CameraActivity.this, "时间:"+(System.currentTimeMillis() - startTime)+" ms", Toast.LENGTH_SHORT).show();
								Logger.debug("UI","sendEmptyMessage_EXECUTE");
								Intent intent = new Intent(CameraActivity.this, ExecuteActivity.class);
								intent.putExtra("faceImage", filePath);
								isProcessing = false;
								startActivity(intent);
								
							}
						});
						
						
						
						// The pending runnable uses only filePath and startTime, so the bitmaps
						// are recycled here without waiting for it.
						faceBitmap.recycle();
						croppedBitmap.recycle();
						sourceBitmap.recycle();
						// The next prepareFaceDetect builds a new detector and result array.
						detectedFaces = null;
						faceDetector = null;
						
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								isProcessing = false;
							}
						});
						e.printStackTrace();
					}
					
				}
			}
		} else {// 检测不到任何人脸
			// When no face is found, the flag is cleared at once and the retry message is shown on
			// the UI thread.
			isProcessing = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(CameraActivity.this, "人脸不完整,请重试", Toast.LENGTH_SHORT).show();
				}
			});
			
		}
	}

	/**
	 * Widens r by 30 px on each side and clamps the result to faceBitmap. For a 720x1280 bitmap
	 * and r = (100, 40, 300, 400) the crop is x 70, y 10, 260 wide and 420 high. Near the left or
	 * top edge, x or y stops at 0; near the right or bottom edge, the padding on that side is
	 * dropped, and the last two lines trim a size that still runs past the bitmap.
	 */
	private Bitmap cropFaceRegion(Rect r) {
		int x = r.left - 30<=0?0:r.left - 30;
		int y = r.top - 30>0?r.top - 30:0;
		int w = r.right+30>=faceBitmap.getWidth()?r.right - x : r.right - x+30;
		int h = r.bottom+30>=faceBitmap.getHeight()?r.bottom - y : r.bottom - y+30;
		w = x+w>faceBitmap.getWidth()?faceBitmap.getWidth()-x:w;
		h = y+h>faceBitmap.getHeight()?faceBitmap.getHeight()-y:h;

		Logger.debug("UI","rect-left:" + r.left + "  top:"+ r.top+"  right:" + r.right + "  bottom:"+r.bottom+"\\n  srcFacewidth:" + faceBitmap.getWidth()+"  srcFaceheight:" + faceBitmap.getHeight());
		Logger.debug("UI","x:" + x + "  y:"+ y+"  width:" + w + "  height:"+h);
		return Bitmap.createBitmap(faceBitmap, x, y, w, h);
	}
	
	/**
	 * Flips srcBitmap left to right with a scale of -1 on x, then draws the result into a new
	 * ARGB_8888 bitmap of the same size, which is returned.
	 */
	Bitmap mirrorBitmap(Bitmap srcBitmap, int w, int h){  
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();
		Bitmap mirrorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas mirrorCanvas = new Canvas(mirrorBitmap);
		Matrix mirrorMatrix = new Matrix();
		mirrorMatrix.postScale(-1, 1);
		Bitmap tempBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
				width,
				height,
				mirrorMatrix, true);               
		mirrorCanvas.drawBitmap(tempBitmap,
				new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight()),
				new Rect(0, 0, width, height),
				null);
		return mirrorBitmap;  
	}
	
	/**
	 * Handles the switch, flash and album buttons; flashOn and its icon change only when setFlash
	 * reports success.
	 */
	private class BtnListeners implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.imagebutton_switch_camera:
				switchCamera();
				break;
			case R.id.imagebutton_flash:
				if (CameraInterface.getInstance().setFlash(!flashOn)) {
					flashOn = !flashOn;
					if (flashOn) {
						flashButton.setImageResource(R.drawable.shot_flash_off);
					} else {
						flashButton.setImageResource(R.drawable.shot_flash_on);
					}
				}
				break;
			case R.id.imagebutton_album_select:
				pickFromAlbum();
				break;
			}
			
		}
		
	}

	/**
	 * Request code 1 is the one onActivityResult handles. isPickingAlbum is set only after the
	 * picker has started; on a device with no picker the exception is caught and the flag stays
	 * unchanged.
	 */
	protected void pickFromAlbum() {
		try{
    		Intent intent = createPickImageIntent();
			startActivityForResult(intent, 1);
			isPickingAlbum = true;
    	}catch (ActivityNotFoundException e) {
		}
	}

    /**
     * A GET_CONTENT request limited to image MIME types.
     */
    public static Intent createPickImageIntent() {
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("image/*");
    	return intent;
	}
    
    
	private void loadLatestThumbnail() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// Rows are sorted newest first, so the first row is the latest JPEG or PNG. The
				// thumbnail is decoded on this background thread and shown on the UI thread.
				final Cursor cursor = getContentResolver().query(uri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_ADDED + " DESC");
				String path = null;
				
				if (cursor != null) {
					if (cursor.moveToNext()) {
						// If reading the path or decoding the file throws, the exception is caught
						// and printed, and the album button is left unchanged.
						int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						
						try {
							path = cursor.getString(pathIndex);
							final Bitmap thumbnail = decodeSampledBitmap(path, 200, 200);
							runOnUiThread(() -> albumButton.setImageBitmap(thumbnail));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The cursor is closed whether or not a row was found.
					cursor.close();
				}
			}
		}).start();
	}
	
	/**
	 * Decodes the file no larger than needed for reqWidth x reqHeight: the first pass fills only
	 * outWidth and outHeight, and the second decodes with the sample size worked out from them.
	 * BitmapFactory returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String pathName,
			int reqWidth, 
			int reqHeight){
		
		  // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    // When the image already fits the requested size, it is decoded whole (sample size 1). When
	    // it is larger, the smaller rounded ratio is used, for example a 1400x2100 image for 700x700
	    // gives round(3)=3 and round(2)=2, so 2.
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);

	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }

	    return inSampleSize;
	}
	
	/**
	 * Queries the content provider for the DATA column of contentUri and returns the first row's
	 * value, or null when there is no row. A null cursor makes this throw, and the gallery task's
	 * catch then falls back to the intent's "data" extra.
	 */
	public String getRealPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String path = null;
        try {
         if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
         }
        } finally {
        cursor.close();
        }
        return path;
    }
	
	/**
	 * Request 1 handles a picked image on the thread pool while the loading view is shown. Setting
	 * isProcessing keeps camera captures out, and isFromCamera false keeps detectFace from
	 * mirroring; onPostExecute restores both flags and ends the pick. Other request codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (reqCode) {

			case 1: {
				isProcessing = true;
				isFromCamera = false;
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						showLoading();
					}

					@Override
					protected void onPostExecute(final Void result) {
						super.onPostExecute(result);
						hideLoading();
						isProcessing = false;
						isFromCamera = true;
						isPickingAlbum = false;
					}

					@Override
					protected Void doInBackground(final Void... params) {
						final ContentResolver resolver = getContentResolver();
						final Uri imageUri = data.getData();
						try {	
							// With a file path, the image is decoded with sampling toward 700x700.
							// Without one, it is loaded through the resolver and scaled to fit
							// 700x700, and the full-size bitmap is recycled after detection.
							String realPathFromURI = getRealPathFromUri(imageUri);
							Logger.debug("UI","realPathFromURI:"+realPathFromURI);
							if (!TextUtils.isEmpty(realPathFromURI)) {
								
								Bitmap sampledBitmap = decodeSampledBitmap(realPathFromURI, 700, 700);
								if (sampledBitmap != null) {
									prepareFaceDetect(sampledBitmap);
								}
							}else {
								final Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver , imageUri);
								Bitmap smallBitmap = scaleBitmap(bitmap,700,700);
								if (smallBitmap != null) {
									prepareFaceDetect(smallBitmap);
								}
								bitmap.recycle();
							}
						} catch (final Exception e) {
							// On any failure, the picker's "data" extra is used instead if it
							// holds a bitmap.
							final Bitmap exactBitmap = data.getParcelableExtra("data");
							if (exactBitmap != null) {
								prepareFaceDetect(exactBitmap);
							}
							e.printStackTrace();
						}
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			}
			default: {
				return;
			}
			}
		} else {
			// A cancelled pick ends the pick, so the next resume holds captures off again.
			isPickingAlbum = false;
		}
	}
	
	
	/**
	 * Scales the bitmap to fit inside desWidth x desHeight with its aspect ratio kept, enlarging
	 * small images too. Into 700x700, a 1400x700 image gives 700x350, 700x2100 gives 233x700 and
	 * 350x350 gives 700x700. If both targets are 0 or less, or scaling throws, the input comes
	 * back unchanged; a zero-sized input gives null.
	 */
	protected static Bitmap scaleBitmap(Bitmap bitmap, final int desWidth,
			final int desHeight) {
		if (desWidth > 0 || desHeight > 0) {
			try {
				final int bitmapWidth = bitmap.getWidth();
				final int bitmapHeight = bitmap.getHeight();

				if (bitmapWidth == 0 || bitmapHeight == 0) {
					return null;
				}
				final float scaleBitmapWidth = bitmapWidth;
				final float scaleBitmapHeight = bitmapHeight;

				final float widthScale = scaleBitmapWidth / desWidth;
				final float heightScale = scaleBitmapHeight / desHeight;

				
				
				int dw;
				int dh;
				if (bitmapWidth > bitmapHeight) {
					if (heightScale > widthScale) {
						dw = (int) (bitmapWidth * ((double) desHeight / bitmapHeight));
						if (desWidth != -1 && dw > desWidth) {
							dh = (int) (((double) desWidth / dw) * desHeight);
							dw = desWidth;
						} else {
							dh = desHeight;
						}
					} else {
						dh = (int) (bitmapHeight * ((double) desWidth / bitmapWidth));
						if (desHeight != -1 && dh > desHeight) {
							dw = (int) (((double) desHeight / dh) * desWidth);
							dh = desHeight;
						} else {
							dw = desWidth;
						}
					}

				} else {
					// Inside the else branch the height is already at least the width, so this
					// branch is never taken: square input is fitted like portrait input.
					if (bitmapHeight < bitmapWidth) {
						dw = bitmapWidth;
						dh = bitmapHeight;
					} else {
						if (widthScale > heightScale) {
							dh = (int) (bitmapHeight * ((double) desWidth / bitmapWidth));
							if (desHeight != -1 && dh > desHeight) {
								dw = (int) (((double) desHeight / dh) * desWidth);
								dh = desHeight;
							} else {
								dw = desWidth;
							}
						} else {
							dw = (int) (bitmapWidth * ((double) desHeight / bitmapHeight));
							if (desWidth != -1 && dw > desWidth) {
								dh = (int) (((double) desWidth / dw) * desHeight);
								dw = desWidth;
							} else {
								dh = desHeight;
							}

						}

					}

				}
				bitmap = Bitmap.createScaledBitmap(bitmap, dw, dh, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}
	
	
}
