/*
 * Sends an image, given as encoded bytes, to the system print flow through PrintHelper. The two
 * methods differ only in scale mode, and both return true whatever the print outcome.
 */
package com.tornetix.inshadow.nativizer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.print.PrintHelper;

public class NativizerPrinter {

	public static boolean PrintFit(Context context, Activity activity, byte[] blob, String name){
		PrintHelper printer = new PrintHelper(activity);

		// FIT keeps the whole image on the page, possibly leaving margins.
		printer.setScaleMode(PrintHelper.SCALE_MODE_FIT);
		Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0,blob.length);

		printer.printBitmap(name, bmp);

		return true;
	}

	public static boolean PrintFill(Context context, Activity activity, byte[] blob, String name){
		PrintHelper printer = new PrintHelper(activity);

		// FILL covers the page, cropping the image where its shape differs from the page's.
		printer.setScaleMode(PrintHelper.SCALE_MODE_FILL);
		Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0,blob.length);

		printer.printBitmap(name, bmp);

		return true;
	}
}
