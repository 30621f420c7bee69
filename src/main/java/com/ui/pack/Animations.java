/*
 * Loads the del_down animation resource for a given context, and each call returns a newly loaded
 * Animation.
 */
package com.ui.pack;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pritevo.neteye.R;

public class Animations {
	
Animation DelDown;
Animation DelUp;
	
	
	 public Animation getDownAnimation(Context context){
	        
	        return AnimationUtils.loadAnimation(context,R.anim.del_down);
	    }



}
