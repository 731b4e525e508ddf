/*
 * Loads one page of image metadata for the current product from the server and feeds it into the
 * grouping and grid adapter inherited from CameraFileFragmentBase. The request runs on an IO
 * thread and the result is handled on the main thread. There the items are appended to _items and
 * grouped into _groups, then shown either with a new CameraImageItemArrayAdapter or by refreshing
 * the existing one. reload restarts at page 0.
 */
package mobile.techglobal.trackpro;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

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
import mobile.techglobal.trackpro.models.MediaInfo;

public class CameraImageFragment extends CameraFileFragmentBase {

    @Override
    protected void LoadThumbnails(final int page){
        showLoading(true);
        Observable<List<MediaInfo>> observable = Observable.create(new ObservableOnSubscribe<List<MediaInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MediaInfo>> emitter) throws Exception {
                List<MediaInfo> infoMediaList = new ArrayList<>();
                // A network or parse failure is printed and leaves the list empty, so the observer
                // receives an empty result rather than onError.
                try {
                    // Requests page number page, with 40 entries per page, from the ImagesInfo
                    // endpoint on port 8000 of the configured server, keyed by the product's
                    // gp_uin.
                    String getCameraImageInfoUrl = String.format("ImagesInfo/%s?pageIndex=%s&pageSize=40", _app.CurrentItem.Product.gp_uin, page);
                    String result = new WebClient(_app.Settings.ServerAddress + ":8000").get(getCameraImageInfoUrl, _app.AccessToken);

                    Type listType = new TypeToken<List<MediaInfo>>() {
                    }.getType();
                    // Field names are mapped by the camel-case strategy, and dates are parsed in a
                    // pattern with no time zone part.
                    Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    infoMediaList = gson.fromJson(
                            result, listType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty page marks the end of paging.
                _hasMore = infoMediaList.size() > 0;
                emitter.onNext(infoMediaList);
                emitter.onComplete();
            }
        });

        DisposableObserver<List<MediaInfo>> observer = new DisposableObserver<List<MediaInfo>>() {
            @Override
            public void onNext(List<MediaInfo> result) {
                // An empty result only hides the spinner and leaves the existing grid untouched.
                if(result.size()==0){
                    showLoading(false);
                    return;
                }
                _items.addAll(result);
                try {
                    BuildMediaInfoGroup(result, _groups);
                    // The adapter is built only when the _page field is 0; later pages reuse it,
                    // and notifyDataSetChanged makes getView append the new groups and items.
                    if(_page==0) {
                        _adapter = new CameraImageItemArrayAdapter(getActivity(),
                                R.layout.custom_camera_files_item_layout, _groups);
                        _cameraFilesLv.setAdapter(_adapter);
                    }
                    else {
                        _adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Log.e("Camera", e.toString());
                } finally {
                    showLoading(false);
                }
            }
            @Override
            public void onError(Throwable e) {
                showLoading(false);
            }
            @Override
            public void onComplete() {}
        };

        // subscribeOn moves the request off the main thread, while observeOn delivers onNext on
        // the main thread so views can be touched.
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    @Override
    public void reload(){
        LoadThumbnails(0);
    }
}
