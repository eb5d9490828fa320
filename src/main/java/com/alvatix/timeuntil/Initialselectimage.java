/*
 * Lets the user pick an image, choose blurred or not, and set a dark scrim over it, for the image
 * kept under the fixed id "initialimage" as a pair of private files: that id, and that id with
 * "secundario" appended. onCreate restores the scrim alpha from the "tempscrim" preferences and
 * decodes both files. It then shows the main bitmap, opens the picker when neither file decodes,
 * or deletes a half-present pair. A picked image comes back through onActivityResult, is decoded
 * on the UI thread and is handed to InitialSaveTask on a new thread; radio changes go to
 * InitialRadioTask the same way. The progress bar's visibility serves as the busy flag:
 * showLoading and hideLoading set it, and the buttons and radio group ignore input while it is
 * visible.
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

public class Initialselectimage extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * Request code given to the picker and matched in onActivityResult; results carrying any other
	 * code are ignored.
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
	
	ProgressBar progressBar;
	
	RadioGroup blurRadioGroup;
	SeekBar seekBar;
	RelativeLayout darkerLayout;
	
	TextView progressIndicator;
	
	private String selectedImagePath;
	private String fileManagerPath;
	
	
	/**
	 * Decoded from the main file in onCreate; the back button recycles it before finishing.
	 */
	Bitmap mainBitmap = null;
	Bitmap secondaryBitmap = null;
	
	/**
	 * Set by the delete button when it removes a drawable that was on screen.
	 */
	boolean imageCleared = false;
	
	/**
	 * Copies a bitmap through a memory-mapped temp file in the cache directory. It writes the
	 * pixels out, recycles the source, allocates a fresh bitmap with the same width, height and
	 * config, and reads the pixels back. On success the passed bitmap is recycled, so callers must
	 * use only the returned one. Any exception returns null. The finally block removes the temp
	 * file even when the inner block never reached its own delete.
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
				// The mapping covers rowBytes times height, which is the pixel data
				// copyPixelsToBuffer writes. For example, a 100x50 ARGB_8888 bitmap has 400 row
				// bytes, so 20000 bytes are mapped.
				final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);
				bitmap.copyPixelsToBuffer(buffer);
				bitmap.recycle();
				bitmap = Bitmap.createBitmap (width, height, type);
				// copyPixelsToBuffer leaves the position after the written pixels, so the buffer
				// is rewound before the pixels are read back.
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
	 * Returns a blurred mutable copy and leaves the input bitmap unchanged. The input is wrapped
	 * as the script's input allocation and blurred into an output allocation of the same type, and
	 * the result is copied into the copy made first. The U8_4 element expects four 8-bit channels
	 * per pixel, as in ARGB_8888. ScriptIntrinsicBlur accepts radii above 0 and up to 25. The
	 * RenderScript context is destroyed at the end, so every call creates a new one.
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
	 * Loads both typefaces from assets on each call and applies them to the three header text
	 * views, so the layout must already be set.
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
	 * Shows the busy bar and disables the first two radio buttons, so the blur choice cannot
	 * change while a load or task runs.
	 */
	private void showLoading(){
		progressBar.setVisibility(View.VISIBLE);
		
		blurRadioGroup.getChildAt(0).setEnabled(false);
		blurRadioGroup.getChildAt(1).setEnabled(false);
		

		
	}
	

	
	/**
	 * Undoes showLoading; here it is called after a failed load.
	 */
	final void hideLoading(){
		
		blurRadioGroup.getChildAt(0).setEnabled(true);
		blurRadioGroup.getChildAt(1).setEnabled(true);
		
		
		
		progressBar.setVisibility(View.GONE);
	}
	
	public void saveAlpha(float alpha){
		
		
		
		
		// Writes to the same "tempscrim" file and key that onCreate reads back; commit writes
		// synchronously, before the callers' finish runs.
		SharedPreferences sp = getSharedPreferences("tempscrim", 0);
		SharedPreferences.Editor editor =  sp.edit();
		editor.putFloat("alpha", alpha);
		editor.commit();
		
		
	}
	
	
	
	
	public void processAndSave(final Bitmap bitmap, final Context context){
		
		
		// The bitmap, this activity and the application context go to InitialSaveTask, which runs
		// on a new thread off the UI thread.
		new Thread(
				new InitialSaveTask(this, bitmap, context)
		).start();
		
	}
	
	
	/**
	 * Resolves the picked URI to a file path through the MediaStore DATA column, then decodes the
	 * whole file at full size on the UI thread before passing it to processAndSave.
	 */
	public void loadImageFromUri(Uri uri){
		

		
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri,filePathColumn, null, null, null);
        cursor.moveToFirst();
        
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        
        // A null bitmap means the decoder could not read the file; the user gets a toast and the
        // busy state is lifted.
        if (bitmap == null){
        	
        	Toast.makeText(getApplicationContext(), "Couldn't load image", Toast.LENGTH_SHORT).show();
        	hideLoading();

        }
        
        this.processAndSave(bitmap, getApplicationContext());

        
	}
	
	
	/**
	 * Used when no file path is known: the content resolver reads the URI directly, and either I/O
	 * failure gives the same toast and lifts the busy state.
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
		 * Returns the DATA column of the first row for the URI, or null when managedQuery gives no
		 * cursor. The activity manages that cursor, so it is not closed here. A provider without
		 * that column makes getColumnIndexOrThrow throw IllegalArgumentException.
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
	 * Handles only a successful result with this screen's request code. A known path is checked by
	 * extension and then decoded from the file, and a null path falls back to the content
	 * resolver. The extension test is case-sensitive, so a path ending in ".JPG" gets the
	 * unsupported-format toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		
		if (resultCode == RESULT_OK){
			

			if (requestCode == imageRequestCode){
				
				Uri uri = data.getData();
	            selectedImagePath = this.getPathFromUri(uri);
	            fileManagerPath=uri.getPath();
	            // Makes the view opaque again after a possible delete, which set it to 0, so the
	            // back handlers save the scrim once more.
	            imageView.setAlpha(1f);
	            
	            
	            
	            
	            if(selectedImagePath!=null){
	                System.out.println(selectedImagePath);
	            }
	            else{
	            	System.out.println("selectedImagePath is null");

	            }

	            if(fileManagerPath!=null){

	                System.out.println(fileManagerPath);
	            }
	            else{
	            	System.out.println("filemanagerstring is null");
	            }
	            if (selectedImagePath!=null){
	            	
	            	if (selectedImagePath.endsWith(".jpg") || selectedImagePath.endsWith(".gif") || selectedImagePath.endsWith(".jpeg") || selectedImagePath.endsWith(".png") )
		            	{
	            		
	            		this.showLoading();
	            		
	            		this.loadImageFromUri(uri);

		            	
		            }
	            	else{
	            		Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();

	            	}
					
	            	
	            }
	            
	            else {

	            	this.showLoading();
	            	
	            	this.loadImageFromMediaStore(uri);

	                
	            }
			}
			
		}

	}

	/**
	 * Saves the scrim alpha only while an image is showing. A view alpha of 0 means the delete
	 * button ran, and it has already stored 0.
	 */
	@Override
	public void onBackPressed() {



		
		
		if (!(imageView.getAlpha() == 0f)){
				
				if(imageView.getDrawable() != null){
					this.saveAlpha(darkerLayout.getAlpha());
				}
		}
		


		finish();
		
	}
	/**
	 * Ignored while busy. The spinner appears only if an image is on screen, but InitialRadioTask
	 * starts with the checked id either way.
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
					new InitialRadioTask(this, checkedId)
			).start();



		}

	}



	/**
	 * Dispatches on which of the three buttons was clicked. Each action is skipped while the bar
	 * is visible, except that the back button still saves the scrim alpha first.
	 */
	@Override
	public void onClick(View button) {
		
		if (button == loadPicButton){
			
			if (progressBar.getVisibility() != View.VISIBLE){
				
		        Intent pickPhoto = new Intent();
		        // The picker is limited to JPEG content that is on the device.
		        pickPhoto.setType("image/jpeg");
		        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
		        pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		        startActivityForResult(Intent.createChooser(pickPhoto , "Select Picture"), imageRequestCode);
				
			}



		}
		
		if (button == goBackButton){

			if ( !(imageView.getAlpha() == 0f) ){

				if(imageView.getDrawable() !=null){
					this.saveAlpha(darkerLayout.getAlpha());
				}

			}
			
			if (progressBar.getVisibility() != View.VISIBLE){
				
				// The drawable is cleared before mainBitmap is recycled, so the view cannot draw a
				// recycled bitmap.
				imageView.setImageDrawable(null);
				if (mainBitmap != null)mainBitmap.recycle();
				finish();

			}


		}
		
		if (button == deleteButton){


			if (progressBar.getVisibility() != View.VISIBLE){

				// Alpha 0 marks the image as deleted for onBackPressed and onCheckedChanged, and
				// the stored scrim alpha is reset to 0.
				imageView.setAlpha(0f);

				if (imageView.getDrawable() != null){
					imageCleared = true;
					imageView.setImageDrawable(null);
				}

				this.saveAlpha(0f);




				try {
					// openFileOutput in MODE_PRIVATE creates or truncates the file, so each delete
					// that follows targets a file that exists. If any step throws, the remaining
					// deletions and the preference clear are skipped.
					mainOutputStream = openFileOutput(imageId, MODE_PRIVATE);
					mainOutputStream.close();

					File datosImagen = getFileStreamPath(imageId);
					datosImagen.delete();

					secondaryOutputStream = openFileOutput(imageId + "secundario", MODE_PRIVATE);
					secondaryOutputStream.close();

					File datosImagenSecundario = getFileStreamPath(imageId + "secundario");
					datosImagenSecundario.delete();


					// Removes every key in the "mainimagetype" preferences file.
					SharedPreferences sp = getSharedPreferences("mainimagetype", 0);
					sp.edit().clear().commit();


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
		
		// Every file and preference name on this screen derives from this fixed id.
		imageId = "initialimage";
		

		SharedPreferences blurSP = getSharedPreferences("tempscrim", 0);
		float bluralpha = blurSP.getFloat("alpha", 0.0f);
		
		darkerLayout.setAlpha(bluralpha);
		// Inverse of onProgressChanged's mapping: alpha 0.35 gives 0.35 * 10000 / 70 = 50, and the
		// int cast truncates toward zero.
		seekBar.setProgress((int) (bluralpha * 10000/70));




		


		
		// A missing main file throws before the secondary file is read, so both bitmaps stay null
		// and the picker opens even if a secondary file exists.
		try {
			this.mainInputStream = openFileInput(imageId);
			mainBitmap = BitmapFactory.decodeStream(mainInputStream);
			
			mainInputStream.close();
			
			this.secondaryInputStream = openFileInput(imageId + "secundario");
			secondaryBitmap = BitmapFactory.decodeStream(secondaryInputStream);
			
			secondaryInputStream.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// Only the main bitmap is put on screen.
		if (mainBitmap !=null && secondaryBitmap !=null){
			
			imageView.setImageBitmap(mainBitmap);
			
		}
		
		else if (mainBitmap == null && secondaryBitmap ==null){
			
			// No image loaded
			
			Intent pickPhoto = new Intent();
	        pickPhoto.setType("image/jpeg");
	        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
	        pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	        startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), imageRequestCode);
		}
		
		else{
			
			//delete in case of corruption: both files of the half-saved pair, from the app's files
			

			
			File fileMainImage = getFileStreamPath(imageId);
			
			fileMainImage.delete();
			
			File fileSecondaryImage = getFileStreamPath(imageId + "secundario");
			
			fileSecondaryImage.delete();
			
			
		}

		loadPicButton = (Button)findViewById(R.id.buttonLoadPic);
		goBackButton = (Button)findViewById(R.id.gobackfromselection);
		deleteButton = (Button)findViewById(R.id.deleteimage);

		loadPicButton.setOnClickListener(this);
		
		goBackButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		
		progressBar = (ProgressBar)findViewById(R.id.progress);
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isblurred = sp.getBoolean("blurredornot", true);
		
		
		// The listener is detached while the saved "blurredornot" choice, default true, is applied
		// and is attached afterwards, so restoring the state starts no task.
		if (isblurred == false){
			
			blurRadioGroup.setOnCheckedChangeListener(null);
			
			blurRadioGroup.check(R.id.radio1);
			
		}
		blurRadioGroup.setOnCheckedChangeListener(this);
		
		

		
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		
		// Maps progress linearly to the scrim alpha: progress 50 gives 0.35 and progress 100 gives
		// 0.7, shown as "50%" and "100%".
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
