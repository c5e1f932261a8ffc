/*
 * Decodes two sets of eighteen glyph bitmaps from app drawables, keeps them in static lists, and
 * maps single-character strings (digits, separators, unit signs, a minus sign) to one of them. The
 * first getOb call runs the decoding constructor, and the lists stay empty until then, so
 * getBitmapHeight and numToBitmap depend on getOb having run. numToBitmap turns the string into a
 * list index, then takes that index from bList when isOutLine is true and from wList otherwise.
 */
package com.welvivel.fishfinder.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvivel.fishfinder.R;

import java.util.ArrayList;

public class NumImgMg {
	private static NumImgMg instance;
	/**
	 * A bitmap's position in this list is the index numToBitmap looks up, and the constructor's
	 * add order fixes indices 0 to 17, so inserting or reordering a decode shifts every character
	 * after it.
	 */
	private static ArrayList<Bitmap> bList = new ArrayList<Bitmap>();
	/**
	 * Filled in the same sequence as bList, so one index selects the matching glyph in either set.
	 */
	private static ArrayList<Bitmap> wList = new ArrayList<Bitmap>();
	
	/**
	 * Decodes each bitmap from the resources of the context that ContextUtil.getContext returns,
	 * so that context must exist before the first getOb call. The lists are static, so every
	 * construction appends another eighteen entries to the same lists rather than replacing them.
	 */
	public NumImgMg(){
		Bitmap b_a = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_a);
		bList.add(b_a);
		Bitmap b_b = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_b);
		bList.add(b_b);
		Bitmap b_c = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_c);
		bList.add(b_c);
		Bitmap b_d = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_d);
		bList.add(b_d);
		Bitmap b_e = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_e);
		bList.add(b_e);
		Bitmap b_f = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_f);
		bList.add(b_f);
		Bitmap b_g = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_g);
		bList.add(b_g);
		Bitmap b_h = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_h);
		bList.add(b_h);
		Bitmap b_i = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_i);
		bList.add(b_i);
		Bitmap b_j = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_j);
		bList.add(b_j);
		Bitmap b_o = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_o);
		bList.add(b_o);
		Bitmap b_oc = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_oc);
		bList.add(b_oc);
		Bitmap b_of = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_of);
		bList.add(b_of);
		Bitmap b_ft = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_ft);
		bList.add(b_ft);
		Bitmap b_m = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_m);
		bList.add(b_m);
		Bitmap b_v = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_v);
		bList.add(b_v);
		Bitmap b_s = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_s);
		bList.add(b_s);
		Bitmap b_k = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.b_k);
		bList.add(b_k);
		
		Bitmap w_a = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_a);
		wList.add(w_a);
		Bitmap w_b = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_b);
		wList.add(w_b);
		Bitmap w_c = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_c);
		wList.add(w_c);
		Bitmap w_d = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_d);
		wList.add(w_d);
		Bitmap w_e = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_e);
		wList.add(w_e);
		Bitmap w_f = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_f);
		wList.add(w_f);
		Bitmap w_g = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_g);
		wList.add(w_g);
		Bitmap w_h = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_h);
		wList.add(w_h);
		Bitmap w_i = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_i);
		wList.add(w_i);
		Bitmap w_j = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_j);
		wList.add(w_j);
		Bitmap w_o = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_o);
		wList.add(w_o);
		Bitmap w_oc = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_oc);
		wList.add(w_oc);
		Bitmap w_of = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_of);
		wList.add(w_of);
		Bitmap w_ft = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_ft);
		wList.add(w_ft);
		Bitmap w_m = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_m);
		wList.add(w_m);
		Bitmap w_v = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_v);
		wList.add(w_v);
		Bitmap w_s = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_s);
		wList.add(w_s);
		Bitmap w_k = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.w_k);
		wList.add(w_k);
	}
	
	/**
	 * Builds the instance, and with it all the bitmaps, on the first call only, then returns that
	 * same instance.
	 */
	public static NumImgMg getOb(){
		if(instance == null)
			instance = new NumImgMg();
		return instance;
	}
	
	/**
	 * Reads the first bitmap of bList, so it throws IndexOutOfBoundsException if getOb has not run
	 * yet. It reports the height of the bList set only.
	 */
	public static int getBitmapHeight(){
		return bList.get(0).getHeight();
	}
	
	/**
	 * Compares the whole string, so num must be exactly one listed character: "7" gives index 7,
	 * while "12" or "" reaches the final else and returns null, and a null num throws
	 * NullPointerException at the first equals.
	 */
	public Bitmap numToBitmap(String num, boolean isOutLine){
		Bitmap result = null;
		int res = 10;
		// "," and "." share index 10, the eleventh bitmap added, and "F", "M", "v" and "%" match
		// exactly, case included, for indices 13 to 16.
		if(num.equals("0"))
			res = 0;
		else if(num.equals("1"))
			res = 1;
		else if(num.equals("2"))
			res = 2;
		else if(num.equals("3"))
			res = 3;
		else if(num.equals("4"))
			res = 4;
		else if(num.equals("5"))
			res = 5;
		else if(num.equals("6"))
			res = 6;
		else if(num.equals("7"))
			res = 7;
		else if(num.equals("8"))
			res = 8;
		else if(num.equals("9"))
			res = 9;//0~9
		else if(num.equals(",") || num.equals("."))
			res = 10;
		else if(num.equals("℃"))
			res = 11;
		else if(num.equals("℉"))
			res = 12;
		else if(num.equals("F"))
			res = 13;
		else if(num.equals("M"))
			res = 14;
		else if(num.equals("v"))
			res = 15;
		else if(num.equals("%"))
			res = 16;
		else if(num.equals("-"))
			res = 17;
		else
			return null;
		
		// For example, "-" gives index 17, and with isOutLine true that is bList.get(17), the last
		// b_ bitmap added. The size checks leave result null, instead of throwing, when a list has
		// fewer entries than the index.
		if(isOutLine){
			if(res < bList.size()){
				result = bList.get(res);
			}
		}else{
			if(res < wList.size()){
				result = wList.get(res);
			}
		}
		
		return result;
	}
}
