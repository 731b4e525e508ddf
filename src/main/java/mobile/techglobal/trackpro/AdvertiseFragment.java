/*
 * Shows the application's advertisement image, loaded with Picasso from the server address plus
 * the advert's image path, and opens the advert's link in a browser when tapped. When the
 * application holds no advertisement, the image view gets neither an image nor a click handler.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

public class AdvertiseFragment extends Fragment {
    private ImageView _advertiseImgView;
    private TrackProApplication _app;
    private BaseActivity _base;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _root = inflater.inflate(R.layout.fragment_advertise, container, false);
        _base = (BaseActivity)getActivity();
        _app = (TrackProApplication)getActivity().getApplication();
        _advertiseImgView = (ImageView)_root.findViewById(R.id.advertise_image);
        if(_app.Advertise != null) {
            _advertiseImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds an http scheme to a bare link. The change is written back into the
                    // shared Advertise object, so later taps find it already prefixed.
                    if (!_app.Advertise.Link.startsWith("http://") && !_app.Advertise.Link.startsWith("https://")) {
                        _app.Advertise.Link = "http://" + _app.Advertise.Link;
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_app.Advertise.Link));
                    startActivity(browserIntent);
                }
            });
            String imgUrl = _app.Settings.ServerAddress.startsWith("http://") || _app.Settings.ServerAddress.startsWith("https://") ? _app.Settings.ServerAddress + _app.Advertise.Image : "http://" + _app.Settings.ServerAddress + _app.Advertise.Image;

            Picasso.get().load(imgUrl).into(_advertiseImgView);
        }

        return _root;
    }
}
