package com.alreto.ycsafehelper.photo_picker;

import android.os.Bundle;

import com.bumptech.glide.e_2;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.photo_picker.zoom.PhotoView;

public class PhotoPickerShowOne extends BaseActivity{


    PhotoView photoView;

    private void loadPhoto(){
        photoView=(PhotoView) findViewById(R.id.photoView);
        e_2.a(activity)
                .a(getIntent().getStringExtra("uri"))
                .a(photoView);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_picker_showphoto);

        loadPhoto();
    }

}
