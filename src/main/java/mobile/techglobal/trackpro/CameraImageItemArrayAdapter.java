/*
 * Grid adapter for images: tiles show server thumbnails, and tapping one opens a full-screen
 * viewer over every image of the current product. The constructor starts an asynchronous fetch of
 * up to 10000 image entries into _items, and onItemClicked does nothing until that list has
 * arrived. Thumbnail and full-image addresses are built from the server address, port 8000, the
 * product's gp_uin and the last path segment of each FileName.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;
import mobile.techglobal.trackpro.models.Product;

public class CameraImageItemArrayAdapter extends CameraFileItemArrayAdapterBase {
    /**
     * Null until the background fetch delivers; then it holds whatever list the server returned.
     */
    private List<MediaInfo> _items = null;

    public CameraImageItemArrayAdapter(Activity context, int resId, ArrayList<GroupMediaInfo> info_media_groups){
        // MediaType 0 selects the base adapter's four-column image layout.
        super(context, resId, info_media_groups, 0);
        Observable<List<MediaInfo>> observable = Observable.create(new ObservableOnSubscribe<List<MediaInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MediaInfo>> emitter) throws Exception {
                List<MediaInfo> infoMediaList = new ArrayList<>();
                try {
                    // A single request with a page size of 10000 asks for the image list in one
                    // page.
                    String getCameraImageInfoUrl = String.format("ImagesInfo/%s?pageSize=%s", _app.CurrentItem.Product.gp_uin, 10000);
                    String result = new WebClient(_app.Settings.ServerAddress + ":8000").get(getCameraImageInfoUrl, _app.AccessToken);

                    Type listType = new TypeToken<List<MediaInfo>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    infoMediaList = gson.fromJson(
                            result, listType);
                } catch (Exception e) {
                    // A failure leaves the list empty, which onItemClicked treats the same as not
                    // yet loaded.
                    e.printStackTrace();
                }
                emitter.onNext(infoMediaList);
                emitter.onComplete();
            }
        });

        DisposableObserver<List<MediaInfo>> observer = new DisposableObserver<List<MediaInfo>>() {
            @Override
            public void onNext(List<MediaInfo> result) {
                _items = result;
            }
            @Override
            public void onError(Throwable e) {
            }
            @Override
            public void onComplete() {}
        };
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    @Override
    public void onItemClicked(View v) {
        if(_items == null || _items.size() == 0)
            return;
        // The tag is the MediaInfo that the base adapter stored on the tile.
        MediaInfo item_info = (MediaInfo) v.getTag();
        int start_index = -1;
        // Matches entries by FileName; if none matches, start_index stays -1 and is passed to the
        // viewer unchanged.
        for(int i = 0; i < _items.size(); i++)
        {
            if(_items.get(i).FileName.equals(item_info.FileName)) {
                start_index = i;
                break;
            }
        }
        new StfalconImageViewer.Builder<>(context, _items, new ImageLoader<MediaInfo>() {
            @Override
            public void loadImage(ImageView imageView, MediaInfo image) {
                // Keeps only the text after the last slash; for example a/b/c.jpg becomes c.jpg,
                // and a name with no slash is kept whole because lastIndexOf returns -1.
                String fileName = image.FileName.substring(image.FileName.lastIndexOf('/') + 1);
                // Full-size images come from the Images path, while getThumbnailUri uses
                // ImageThumbnails with the same server, port and gp_uin.
                String url = String.format("http://%s:8000/Images/%s/%s", _app.Settings.ServerAddress, _app.CurrentItem.Product.gp_uin, fileName);

                Picasso.get().load(url).into(imageView);
            }
        }).withStartPosition(start_index).show();
    }

    @Override
    protected String getThumbnailUri(TrackProApplication app, Product product, MediaInfo infoMedia) {
        // Grid thumbnails use the same last-segment rule as the viewer.
        String fileName = infoMedia.FileName.substring(infoMedia.FileName.lastIndexOf('/') + 1);
        return String.format("http://%s:8000/ImageThumbnails/%s/%s", app.Settings.ServerAddress, product.gp_uin, fileName);
    }
}
