/*
 * Shows one picture in a zoomable PhotoView, loaded by Glide from the uri string extra that the
 * picker grid sends.
 */
package com.alreto.ycsafehelper.photo_picker;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.photo_picker.zoom.PhotoView;

public class PhotoPickerShowOne extends BaseActivity{


    PhotoView photoView;

    private void loadPhoto(){
        photoView=(PhotoView) findViewById(R.id.photoView);
        Glide.with(activity)
                .load(getIntent().getStringExtra("uri"))
                .into(photoView);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_picker_showphoto);

        loadPhoto();
    }

}
