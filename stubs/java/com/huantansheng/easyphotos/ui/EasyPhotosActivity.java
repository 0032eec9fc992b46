// Stand-in for EasyPhotos' album screen (EasyPhotos is not served by any reachable registry), written for this project
// from the app's calls: lists the .jpg/.jpeg/.png files of the pictures folder, lets the user tick up to the count and
// returns the ticked Photos under EasyPhotos.RESULT_PHOTOS with RESULT_OK when "完成" is pressed.
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class EasyPhotosActivity extends Activity {
    private static final String EXTRA_COUNT = "keyOfEasyPhotosCount";
    private static final String EXTRA_SELECTED = "keyOfEasyPhotosSelected";

    /** The engine cannot travel in an Intent, so the last one handed to start() is kept here. */
    private static ImageEngine imageEngine;

    private final List<Photo> photos = new ArrayList<>();
    private final ArrayList<Photo> selected = new ArrayList<>();
    private int count;

    public static void start(Activity activity, int requestCode, int count, ArrayList<Photo> selectedPhotos,
                             ImageEngine engine) {
        imageEngine = engine;
        Intent intent = new Intent(activity, EasyPhotosActivity.class);
        intent.putExtra(EXTRA_COUNT, count);
        intent.putParcelableArrayListExtra(EXTRA_SELECTED, selectedPhotos);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        count = getIntent().getIntExtra(EXTRA_COUNT, 1);
        loadPhotos();
        ArrayList<Photo> preselected = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        if (preselected != null) {
            for (Photo old : preselected) {
                for (Photo photo : photos) {
                    if (old.path != null && old.path.equals(photo.path) && !selected.contains(photo)
                            && selected.size() < count) {
                        selected.add(photo);
                    }
                }
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(this);
        listView.setAdapter(new PhotoAdapter());
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Image files of the pictures folder, newest first. */
    private void loadPhotos() {
        // Only the top level of the public Pictures folder is read, and files are chosen by name
        // extension alone; EasyPhotos' album queries the device's media store across all folders.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        for (File file : files) {
            String lower = file.getName().toLowerCase(Locale.ROOT);
            String type;
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                type = "image/jpeg";
            } else if (lower.endsWith(".png")) {
                type = "image/png";
            } else {
                continue;
            }
            if (file.isFile()) {
                // Width and height are left 0 here, where EasyPhotos fills them in from the media
                // store.
                photos.add(new Photo(file.getName(), Uri.fromFile(file), file.getAbsolutePath(),
                        file.lastModified(), 0, 0, file.length(), 0, type));
            }
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                int size = (int) (72 * getResources().getDisplayMetrics().density);
                row = new LinearLayout(EasyPhotosActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                ImageView thumb = new ImageView(EasyPhotosActivity.this);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(thumb, new LinearLayout.LayoutParams(size, size));
                row.addView(new CheckBox(EasyPhotosActivity.this), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final Photo photo = photos.get(position);
            ImageView thumb = (ImageView) row.getChildAt(0);
            final CheckBox box = (CheckBox) row.getChildAt(1);
            if (imageEngine != null) {
                imageEngine.loadPhoto(EasyPhotosActivity.this, photo.uri, thumb);
            }
            box.setText(photo.name);
            box.setChecked(selected.contains(photo));
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!box.isChecked()) {
                        selected.remove(photo);
                    } else if (selected.size() < count) {
                        selected.add(photo);
                    } else {
                        box.setChecked(false);
                        Toast.makeText(EasyPhotosActivity.this, "最多只能选择" + count + "张",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return row;
        }
    }
}
