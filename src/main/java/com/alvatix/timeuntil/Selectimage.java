/*
 * Lets the user pick an image, choose blurred or not, and set a dark scrim over it, for an image
 * whose id arrives as an intent extra. The main file, the "secundario" file and the preference
 * files imageId + "scrim" and imageId + "imagetype" are all keyed by that id. onCreate decodes the
 * main file and treats the image as complete only when the secondary file also exists. It then
 * restores the radio choice from the stored type, or opens the picker when there is no main
 * bitmap. Picked images are decoded on the UI thread and passed to SaveTask on a new thread, and
 * radio changes go to RadioTask. Every handler checks the progress bar's visibility as the busy
 * flag.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Allocation.MipmapControl;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class Selectimage extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * Request code shared by the picker launch and onActivityResult.
	 */
	private static int imageRequestCode = 284;
	
	ImageView imageView;
	FileOutputStream mainOutputStream;
	FileOutputStream secondaryOutputStream;
	FileInputStream mainInputStream;
	FileInputStream secondaryInputStream;
	
	
	Button loadPicButton;
	Button goBackButton;
	Button deleteButton;
	String imageId;
	
	SeekBar seekBar;
	RelativeLayout darkerLayout;
	
	TextView progressIndicator;
	
	ProgressBar progressBar;
	
	RadioGroup blurRadioGroup;
	
	
	private String selectedImagePath;
	private String fileManagerPath;
	
	
	/**
	 * Decoded from the main file in onCreate, shown when present and recycled by the back button.
	 */
	Bitmap mainBitmap = null;

	
	boolean imageCleared = false;
	
	/**
	 * onCreate sets it to false only when the main file decodes and the secondary file exists. It
	 * keeps its initial true if opening the main file throws.
	 */
	boolean hasNoSecondary = true;


	
	/**
	 * Copies a bitmap by writing its pixels to a memory-mapped temp file in the cache directory,
	 * recycling the source and reading the pixels into a new bitmap with the same size and config.
	 * The argument is recycled on success, so only the returned bitmap is usable. Any exception
	 * gives null, and finally removes the temp file in every case.
	 */
	public static Bitmap copyBitmapViaFile(Context context, Bitmap bitmap) {
		final int width = bitmap.getWidth(), height = bitmap.getHeight();
		final Bitmap.Config type = bitmap.getConfig();
		final File cacheDirectory = context.getCacheDir(); 
		File file = null;
		try {
			file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDirectory);
			file.deleteOnExit();
			try (final RandomAccessFile memoryFile = new RandomAccessFile(file, "rw");
					final FileChannel channel = memoryFile.getChannel()) {
				// Maps rowBytes times height bytes, the exact size of the pixel data. For example,
				// a 200x100 ARGB_8888 bitmap has 800 row bytes, so 80000 bytes are mapped.
				final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);
				bitmap.copyPixelsToBuffer(buffer);
				bitmap.recycle();
				bitmap = Bitmap.createBitmap (width, height, type);
				// Rewinds the buffer, because the copy out advanced its position past the pixels.
				buffer.position(0);
				bitmap.copyPixelsFromBuffer(buffer);
				channel.close();
				memoryFile.close();
				file.delete();
			}
		}
		catch (final Exception exception) {
			bitmap = null;
		}
		finally {
			if (file != null) {
				file.delete();
			}
		}
		return bitmap;
	}
	
	/**
	 * Produces a blurred mutable copy without modifying the input. The input allocation is blurred
	 * into a same-typed output allocation by the intrinsic, then copied into the copy. U8_4
	 * matches four 8-bit channels per pixel, such as ARGB_8888, and the radius must be above 0 and
	 * at most 25. Each call creates and destroys its own RenderScript context.
	 */
	public static Bitmap blurBitmap(Context context , Bitmap bitmapOriginal, int blurRadius){
		  
        Bitmap blurredBitmap = bitmapOriginal.copy( bitmapOriginal.getConfig(), true);
        RenderScript renderScript = RenderScript.create(context);
        
        Allocation allocationIn = Allocation.createFromBitmap(renderScript, bitmapOriginal, MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT); 
        Allocation allocationOut = Allocation.createTyped(renderScript, allocationIn.getType());
        
        
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(blurRadius);
        theIntrinsic.setInput(allocationIn);
        theIntrinsic.forEach(allocationOut);
         
        allocationOut.copyTo(blurredBitmap);
        renderScript.destroy();
         
        return blurredBitmap;
    }
	
	/**
	 * Applies the two asset typefaces to the header text views, which the content view must
	 * already contain.
	 */
	private void applyFonts(){

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Walkway SemiBold.ttf");
		Typeface helveticaNeueThin = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueThn.ttf");
		
		
		TextView title = (TextView)findViewById(R.id.textView1);
		TextView number = (TextView)findViewById(R.id.textView2);
		TextView subTitle = (TextView)findViewById(R.id.textView3);
		
		title.setTypeface(font);
		subTitle.setTypeface(font);
		number.setTypeface(helveticaNeueThin);


	}


	
	
	/**
	 * Shows the busy bar and disables the two blur radio buttons.
	 */
	private void showLoading(){
		progressBar.setVisibility(View.VISIBLE);
		
			blurRadioGroup.getChildAt(0).setEnabled(false);
			blurRadioGroup.getChildAt(1).setEnabled(false);
		

		
	}
	

	
	/**
	 * Re-enables the radio buttons and hides the bar, which ends the busy state every handler
	 * checks.
	 */
	final void hideLoading(){
		
		blurRadioGroup.getChildAt(0).setEnabled(true);
		blurRadioGroup.getChildAt(1).setEnabled(true);
		
		
		
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * The parameter shadows the field. The alpha goes to the preferences file named by the given
	 * id plus "scrim", which onCreate reads back; commit writes before returning.
	 */
	public void saveAlpha(float alpha, String imageId){
		
		
		
		
		SharedPreferences sp = getSharedPreferences(imageId + "scrim", 0);
		SharedPreferences.Editor editor =  sp.edit();
		editor.putFloat("alpha", alpha);
		editor.commit();
		
		
	}
	
	
	
	
	/**
	 * Starts SaveTask on a new thread with the bitmap, this activity and the application context.
	 */
	public void processAndSave(final Bitmap bitmap, final Context context){
		
		
		new Thread(
				new SaveTask(this, bitmap, context)
		).start();
		
	}
	
	
	/**
	 * Looks up the file path in the MediaStore DATA column and decodes the full-size file on the
	 * UI thread.
	 */
	public void loadImageFromUri(Uri uri){
		

		
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri,filePathColumn, null, null, null);
        cursor.moveToFirst();
        
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        
        // When decoding fails, a toast is shown and the busy state is cleared.
        if (bitmap == null){
        	
        	Toast.makeText(getApplicationContext(), "Couldn't load image", Toast.LENGTH_SHORT).show();
        	hideLoading();

        }
        
        this.processAndSave(bitmap, getApplicationContext());

        
	}
	
	
	/**
	 * Fallback for URIs with no file path: the content resolver decodes the stream, and either I/O
	 * exception shows a toast and clears the busy state.
	 */
	public void loadImageFromMediaStore(Uri uri){
		
		Bitmap bitmap;
		
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			this.processAndSave(bitmap, getApplicationContext());
		} catch (FileNotFoundException e) {
			Toast.makeText(getApplicationContext(), "Couldn't load image", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			hideLoading();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Couldn't load image", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			hideLoading();

		}
	}
	
	
		/**
		 * Gives the DATA column of the first row, or null when no cursor comes back. The cursor is
		 * left to the activity to manage, and a missing DATA column makes getColumnIndexOrThrow
		 * throw.
		 */
		@SuppressWarnings("deprecation")
	public String getPathFromUri(Uri uri) {
		
		String[] projection = { MediaStore.Images.Media.DATA };

		Cursor cursor = managedQuery(uri, projection, null, null, null);

		if (cursor != null) {
			
			int column_index = cursor
			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			
			cursor.moveToFirst();

						
			return (cursor.getString(column_index));

		}
		
		
		return null;

		
}

	
	/**
	 * Acts only on a successful pick with the matching request code. A path with a listed,
	 * case-sensitive extension is decoded from the file, any other path gets a toast, and a null
	 * path is loaded through the content resolver.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		
		if (resultCode == RESULT_OK){
			

			if (requestCode == imageRequestCode){
				
				Uri uri = data.getData();
	            selectedImagePath = this.getPathFromUri(uri);
	            fileManagerPath=uri.getPath();
	            imageView.setAlpha(1f);
	            
	            
	            
	            
	            if(selectedImagePath!=null){
	                System.out.println("medagallery" + selectedImagePath);
	            }
	            else{
	            	System.out.println("selectedImagePath is null");

	            }

	            if(fileManagerPath!=null){

	                System.out.println("info " + fileManagerPath);
	            }
	            else{
	            	System.out.println("filemanagerstring is null");
	            }
	            if (selectedImagePath!=null){
	            	
	            	if (selectedImagePath.endsWith(".jpg") || selectedImagePath.endsWith(".gif") || selectedImagePath.endsWith(".jpeg") || selectedImagePath.endsWith(".png") )
		            	{
	            		
	            		// Only the bar is shown here, unlike showLoading, so the radio buttons
	            		// stay enabled, although onCheckedChanged ignores them while the bar is
	            		// visible.
	            		progressBar.setVisibility(View.VISIBLE);
	            		
	            		this.loadImageFromUri(uri);

		            	
		            }
	            	else{
	            		Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();

	            	}
					
	            	
	            }
	            
	            else {

	            	progressBar.setVisibility(View.VISIBLE);
	            	
	            	this.loadImageFromMediaStore(uri);

	                
	            }
			}
			
		}

	}

	/**
	 * Stores the scrim alpha for this id only when the image view is neither hidden by a delete
	 * nor empty, then finishes.
	 */
	@Override
	public void onBackPressed() {



		
		
		if (!(imageView.getAlpha() == 0f)){
				
				if(imageView.getDrawable() != null){
					this.saveAlpha(darkerLayout.getAlpha(), imageId);
				}
		}
		


		finish();
		
	}
	/**
	 * Does nothing while busy. If an image is visible the spinner is shown, and RadioTask starts
	 * with the checked id in every non-busy case.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (progressBar.getVisibility() != View.VISIBLE){
			if (imageView.getDrawable() != null) {

				if(imageView.getAlpha() != 0){
					this.showLoading();
				}


			}


			new Thread(
					new RadioTask(this, checkedId)
			).start();

		}
	}



	/**
	 * Each button acts only while the bar is hidden, but the back button saves the scrim alpha
	 * before that check.
	 */
	@Override
	public void onClick(View button) {
		
		if (button == loadPicButton){
			
			if (progressBar.getVisibility() != View.VISIBLE){
				
		        Intent pickPhoto = new Intent();
		        pickPhoto.setType("image/jpeg");
		        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
		        pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		        startActivityForResult(Intent.createChooser(pickPhoto , "Select Picture"), imageRequestCode);
				

			}



		}
		
		if (button == goBackButton){

			if ( !(imageView.getAlpha() == 0f) ){

				if(imageView.getDrawable() !=null){
					this.saveAlpha(darkerLayout.getAlpha(), imageId);
				}

			}
			
			if (progressBar.getVisibility() != View.VISIBLE){
				
				// Clearing the drawable first keeps the view from drawing mainBitmap after it is
				// recycled.
				imageView.setImageDrawable(null);
				if (mainBitmap != null)mainBitmap.recycle();
				finish();

			}


		}
		
		if (button == deleteButton){


			if (progressBar.getVisibility() != View.VISIBLE){

				// A view alpha of 0 is how the back handlers recognise a deleted image.
				imageView.setAlpha(0f);

				if (imageView.getDrawable() != null){
					imageCleared = true;
					imageView.setImageDrawable(null);
				}

				// The image's scrim preferences are cleared rather than set to 0, so onCreate
				// falls back to its default alpha of 0.0.
				SharedPreferences sp = getSharedPreferences(imageId + "scrim", 0);
				sp.edit().clear().commit();


				try {
					// Opening in MODE_PRIVATE creates or truncates each file before it is deleted.
					// An exception skips every later step, including the imagetype clear.
					mainOutputStream = openFileOutput(imageId, MODE_PRIVATE);
					mainOutputStream.close();

					File datosImagen = getFileStreamPath(imageId);
					datosImagen.delete();

					secondaryOutputStream = openFileOutput(imageId + "secundario", MODE_PRIVATE);
					secondaryOutputStream.close();

					File datosImagenSecundario = getFileStreamPath(imageId + "secundario");
					datosImagenSecundario.delete();


					SharedPreferences sp2 = getSharedPreferences(imageId + "imagetype", 0);
					sp2.edit().clear().commit();


				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e){
					e.printStackTrace();
				}

			}
		}


		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectimage);
		
		imageView = (ImageView)findViewById(R.id.imagenView);
		blurRadioGroup = (RadioGroup) findViewById(R.id.blurredornot);
		
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(this);
		
		progressIndicator = (TextView) findViewById(R.id.progressindicator);
		
		darkerLayout = (RelativeLayout) findViewById(R.id.darkerlay);
		
		this.applyFonts();
		
		Bundle extras = getIntent().getExtras();

		if (extras != null){
			
			// Every file and preference name below is built from this id; without the extra it
			// stays null.
			imageId = extras.getString("com.example.timeuntil.imageid");

		}
		else{
			Log.d("ERROR", "no view id recieved from intent bundle");
		}



		boolean isblurred;

		boolean needtoLoad = true;
		
		try {
			this.mainInputStream = openFileInput(imageId);
			mainBitmap = BitmapFactory.decodeStream(mainInputStream);
			
			mainInputStream.close();

			
			
			
			
			// Example cases: if the main file decodes and the secondary exists, needtoLoad becomes
			// false. If the main file decodes but there is no secondary, needtoLoad stays true
			// with mainBitmap set. If the main file is missing, the exception leaves both flags at
			// their initial values.
			if (getBaseContext().getFileStreamPath(imageId + "secundario").exists() && mainBitmap !=null ){

				
				needtoLoad = false;
				
				hasNoSecondary=false;
			
			}
			else{
				
				
				hasNoSecondary = true;
			}
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		
		
		loadPicButton = (Button)findViewById(R.id.buttonLoadPic);
		goBackButton = (Button)findViewById(R.id.gobackfromselection);
		deleteButton = (Button)findViewById(R.id.deleteimage);

		loadPicButton.setOnClickListener(this);
		
		goBackButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		
		progressBar = (ProgressBar)findViewById(R.id.progress);
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		isblurred = sp.getBoolean("blurredornot", true);
		
		
		// Applies the global "blurredornot" preference, default true, before the per-image type
		// below can override it.
		if (isblurred == false){
			
			blurRadioGroup.setOnCheckedChangeListener(null);
			
			blurRadioGroup.check(R.id.radio1);
			
		}
		
		

		SharedPreferences blurSP = getSharedPreferences(imageId + "scrim", 0);
		float bluralpha = blurSP.getFloat("alpha", 0.0f);
		
		darkerLayout.setAlpha(bluralpha);
		// Converts the stored alpha back to progress: 0.7 gives 0.7 * 10000 / 70 = 100, and the
		// cast truncates toward zero.
		seekBar.setProgress((int) (bluralpha * 10000/70));



		
		if( needtoLoad == false){
			
					
			imageView.setImageBitmap(mainBitmap);
			
			SharedPreferences blurPreferences = getSharedPreferences(imageId + "imagetype", 0);
			
			// "blur" checks radio0 and "noblur" checks radio1; any other value, including the
			// "nada" default, leaves the group as set above.
			String blurtype = blurPreferences.getString("tipo", "nada");
			
			if (blurtype.equals("blur")){
				
				blurRadioGroup.check(R.id.radio0);
				
			}
			
			else if (blurtype.equals("noblur")){
				
				blurRadioGroup.check(R.id.radio1);
				
			}
			
			
			
			
			

		}
		
		else{
			
			
			
			if (mainBitmap != null){
				
				// With a main image but no secondary file, the second radio button is disabled
				// while the main bitmap is shown.
				blurRadioGroup.getChildAt(1).setEnabled(false);
				
				
				imageView.setImageBitmap(mainBitmap);
				
			}
			
			
			else{
				Intent pickPhoto = new Intent();
		        pickPhoto.setType("image/jpeg");
		        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
		        pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		        startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), imageRequestCode);
			}	
		}
		
		
		// Attached last, so none of the check calls made during onCreate reach onCheckedChanged.
		blurRadioGroup.setOnCheckedChangeListener(this);
	
		
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		
		// Scales progress to an alpha of 0.7 at 100, so progress 30 gives 0.21 and shows "30%".
		darkerLayout.setAlpha((float) (progress * 0.7 * 0.01));
		
		progressIndicator.setText(String.valueOf(progress) + "%");
		
		
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	
	
}
