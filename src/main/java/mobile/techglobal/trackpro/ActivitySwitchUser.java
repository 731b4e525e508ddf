/*
 * Lets the logged-in user pick themselves or a descendant account and switches the app to it. The
 * user tree is loaded once into static state and drawn as an expandable list whose rows are built
 * on demand. Two maps keyed by user id track each row's container and its expanded flag, and a
 * search box filters the same users by id. Choosing a user first checks for a server notice, then
 * chains a products task and a tracker status task. All of them report to onTaskCompleted, which
 * tells the results apart by which static field is still null; the last step reinitializes the
 * application and closes the screen.
 */
package mobile.techglobal.trackpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetProductByUserTask;
import mobile.techglobal.trackpro.business.GetServerNotificationTask;
import mobile.techglobal.trackpro.business.GetTrackerLastStatusTask;
import mobile.techglobal.trackpro.business.GetUserAndDescendantsTask;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.ServerNotification;
import mobile.techglobal.trackpro.models.User;

public class ActivitySwitchUser extends BaseActivity implements AsyncTaskComplete{
    /**
     * Static, so these outlive the activity instance; _users also marks that the tree has been
     * loaded, and _products marks whether the next task result is a product list.
     */
    private static ArrayList<Product> _products;
    private static ArrayList<User> _users;
    /**
     * Set only when the notice check lets a switch go ahead, and read once the product list
     * arrives.
     */
    public static User SelectedUser;
    private TrackProApplication _app;
    private LinearLayout _userlistLayout;
    private LinearLayout _listItemSearchedLayout;
    private LinearLayout _userlistLayoutFirstItem;
    private LinearLayout _bigLayout;
    private ImageView _btnOpenUserlist;
    private ImageView _btnSearchUser;
    private TextView _currentUserTv;
    private ImageView _currentUserImg;
    private EditText _inputSearchUser;
    private FrameLayout _loadding;
    private RelativeLayout _btnBackPage;

    private long _parentId = 0;
    /**
     * Copied from the current user at creation; the top-level open button lists the users whose
     * parent equals this id.
     */
    private String _parentUserId = "";
    /**
     * Maps a user id to the vertical container holding that user's row and, below it, the rows of
     * its expanded children; the current user maps to the list layout from the XML.
     */
    private HashMap<String, LinearLayout> _userlistLayoutItem = new HashMap<String, LinearLayout>();
    /**
     * Expanded flag per user id; the toggles unbox it directly, so every row puts false for its
     * user when it is created.
     */
    private HashMap<String, Boolean> _userlistLayoutItemStatus = new HashMap<String, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_user);
        _app = (TrackProApplication)getApplication();
        _parentId = _app.CurrentUser.gu_id;
        _parentUserId = _app.CurrentUser.gu_userid;
        _btnOpenUserlist = (ImageView) findViewById(R.id.iv_open_user_list);
        _userlistLayout = (LinearLayout)findViewById(R.id.user_list_layout);
        _bigLayout = (LinearLayout)findViewById(R.id.big_layout);
        _listItemSearchedLayout = (LinearLayout) findViewById(R.id.list_item_searched_layout);
        _currentUserTv = (TextView)findViewById(R.id.tv_current_user);
        _currentUserImg = (ImageView) findViewById(R.id.iv_current_user_img);
        _btnSearchUser = (ImageView) findViewById(R.id.iv_button_search_user);
        _loadding = (FrameLayout)findViewById(R.id.loadding);

        _userlistLayoutFirstItem = (LinearLayout)findViewById(R.id.user_list_first_item);
        _inputSearchUser = (EditText)findViewById(R.id.edt_input_search_user);
        _btnBackPage = (RelativeLayout) findViewById(R.id.btn_back_page);


        // Seeds both maps for the root, so the first tap on the open button finds a collapsed
        // entry and expands it.
        _userlistLayoutItem.put(_app.CurrentUser.gu_userid, _userlistLayout);
        _userlistLayoutItemStatus.put(_app.CurrentUser.gu_userid, false);

        _currentUserTv.setText(_app.Settings.Username);

        //start loadding
        ImageView image =(ImageView)findViewById(R.id.loadding_image);
        // One full turn every 1000 ms around the image centre, repeated forever at constant speed;
        // the visibility of _loadding decides whether it is seen.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        image.startAnimation(anim);
        //end loadding

        _btnOpenUserlist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing can be listed until the user tree has arrived.
                if(_users == null) return;
                _userlistLayoutItemStatus.put(_app.CurrentUser.gu_userid,!_userlistLayoutItemStatus.get(_app.CurrentUser.gu_userid));
                if(_userlistLayoutItemStatus.get(_app.CurrentUser.gu_userid))
                {
                    for(User user : _users)
                    {
                        if(!user.gu_parent.equals("") && user.gu_parent.equals(_parentUserId) )
                        {
                            // Direct children of the logged-in user are drawn at level 1 inside
                            // the root container.
                            createUserItemUi(user,1, _userlistLayoutItem.get(user.gu_parent));

                        }
                    }
                    _btnOpenUserlist.setImageResource(R.drawable.selected_drop_down);
                }
                else
                {
                    for(User user : _users)
                    {
                        if(!user.gu_parent.equals("") && user.gu_parent.equals(_parentUserId) )
                        {
                            if(_userlistLayoutItem.containsKey(user.gu_userid))
                            {
                                 // Removing a child's container also drops the grandchildren rows
                                 // nested in it; their map entries stay until rows for them are
                                 // built again.
                                 _userlistLayoutItem.get(_app.CurrentUser.gu_userid).removeView(_userlistLayoutItem.get(user.gu_userid));
                                 _userlistLayoutItem.remove(user.gu_userid);
                            }
                        }
                    }
                    _btnOpenUserlist.setImageResource(R.drawable.selected_up_down);
                }

            }
        });
        _userlistLayoutFirstItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                _loadding.setVisibility(View.VISIBLE);
                // Clearing _products before the chain starts makes onTaskCompleted take the next
                // result as a product list.
                _products = null;
                switchToUser(view, _app.CurrentUser);
            }
        });

        _bigLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _listItemSearchedLayout.removeAllViews();
                _listItemSearchedLayout.setVisibility(View.GONE);
            }
        });

        _btnBackPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes straight to the base back handling, because this class's own onBackPressed
                // only closes the search results.
                ActivitySwitchUser.super.onBackPressed();
            }
        });
        _btnSearchUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                if(_users == null) return;
                _listItemSearchedLayout.removeAllViews();
                ArrayList<User> userList = new ArrayList<User>() ;
                for(User u: _users)
                {

                    // Case-insensitive substring match on the id: query "ab" matches "Ab01" and
                    // "xab", and an empty query matches every user.
                    if (u.gu_userid.toLowerCase().contains(_inputSearchUser.getText().toString().toLowerCase()))
                    {
                        userList.add(u);
                    }
                }
                for(final User user : userList)
                {

                     LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                     TextView tv = new TextView(ActivitySwitchUser.this);
                    // 6 dp on each side, converted with the display density; at density 2 that is
                    // 12 px.
                    tv.setPadding((int) (6 * getResources().getDisplayMetrics().density),(int) (6 * getResources().getDisplayMetrics().density),(int) (6 * getResources().getDisplayMetrics().density),(int) (6 * getResources().getDisplayMetrics().density));
                    tv.setText(user.gu_userid + " (" + CommonHelper.getAccountType(user.gu_admin) + ")");
                    tv.setLayoutParams(_lp);

                    _listItemSearchedLayout.addView(tv);
                    tv.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            _loadding.setVisibility(View.VISIBLE);
                            _products = null;
                            switchToUser(view, user);
                        }
                    });


                }
                // The result list is made visible only when at least one user matched.
                if(userList.size() > 0) _listItemSearchedLayout.setVisibility(View.VISIBLE);


            }
        });
    }
    /**
     * Makes the next onResume fetch the user tree again; a new session starts on the logged-in user.
     */
    public static void clearCache()
    {
        _users = null;
        _products = null;
        SelectedUser = null;
    }
    @Override
    public void onBackPressed()
    {
        // The system back key only dismisses search results; the screen stays open.
        _listItemSearchedLayout.removeAllViews();
        _listItemSearchedLayout.setVisibility(View.GONE);
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // The tree is fetched only when it is not cached, so coming back to this screen reuses it
        // and shows no loader.
        _products = null;
        if (_users != null) return;
        _loadding.setVisibility(View.VISIBLE);
        new GetUserAndDescendantsTask(_app, this).execute();

    }
    @Override
    public void onTaskCompleted(Object result)
    {
        // No tree yet means the result is the user list, a tree without products means a product
        // list, and both present means tracker statuses.
        if (_users == null)
        {
            // A null result becomes an empty list, so the tree is not requested again and hasChild
            // has something to iterate.
            _users = result!=null? (ArrayList<User>)result : new ArrayList<User>();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The root shows the multi-user icon and the open button only when some user
                    // has the current user as parent.
                    if(hasChild(_app.CurrentUser))
                    {
                        _currentUserImg.setImageResource(R.drawable.multiple_users);
                        _btnOpenUserlist.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        _currentUserImg.setImageResource(R.drawable.single_user);
                        _btnOpenUserlist.setVisibility(View.GONE);
                    }
                }
            });

            _loadding.setVisibility(View.GONE);
        }
        else if (_products == null)
        {
            _products = result!=null? (ArrayList<Product>)result : new ArrayList<Product>();
            _app.Products = _products;
            // switchToUser sets SelectedUser before it starts the product task, so the id is
            // available for the status request.
            new GetTrackerLastStatusTask(_app, this, SelectedUser.gu_userid).execute();
            _app.SelectedUsername = SelectedUser.gu_userid;
        }
        else
        {
            ArrayList trackerList = result!=null? (ArrayList)result : new ArrayList();
            _app.reInitialize(_products, trackerList);
            // Leaves through the base back handling, after the application has the new products
            // and tracker statuses.
            super.onBackPressed();
            _loadding.setVisibility(View.GONE);

        }
    }
    /**
     * Builds one row for user inside a new vertical container, registers that container, and
     * appends it to parentLayout when that is non-null. A row with children gets an arrow that
     * expands or collapses them in the same way as the root button. Tapping the row starts a
     * switch to that user.
     */
    private void createUserItemUi(final User user, final int level,LinearLayout parentLayout)
    {
        LinearLayout.LayoutParams _lParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout userLayout = new LinearLayout(this);

        userLayout.setOrientation(LinearLayout.VERTICAL);
        userLayout.setLayoutParams(_lParams);
        //create box userLayout


        LinearLayout.LayoutParams _lParams2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (40 * getResources().getDisplayMetrics().density));
        // Left indent is 20 + 20 × level dp: level 1 gives 40 dp, level 2 gives 60 dp.
        _lParams2.setMargins((int) ((20 + (level*20)) * getResources().getDisplayMetrics().density), 0, 0, 0);
        LinearLayout itemUserLayout = new LinearLayout(this);
        itemUserLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemUserLayout.setLayoutParams(_lParams2);

        // A new row registers its own container and starts collapsed, replacing what an earlier
        // row of the same user left behind when an ancestor was collapsed.
        _userlistLayoutItem.put(user.gu_userid, userLayout);
        _userlistLayoutItemStatus.put(user.gu_userid, false);
        if(hasChild(user))
        {
            // A 20 × 20 dp arrow, centred vertically in the row.
            LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams((int) (20 * getResources().getDisplayMetrics().density), (int) (20 * getResources().getDisplayMetrics().density));

            _lp.gravity = Gravity.CENTER_VERTICAL;
            final ImageView imgDropdown = new ImageView(this);

            imgDropdown.setImageResource(R.drawable.selected_up_down);
            imgDropdown.setLayoutParams(_lp);
            itemUserLayout.addView(imgDropdown);
            imgDropdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips this user's own flag; true means expand now.
                    _userlistLayoutItemStatus.put(user.gu_userid,!_userlistLayoutItemStatus.get(user.gu_userid));
                    if(_userlistLayoutItemStatus.get(user.gu_userid))
                    {
                        for(User u : _users)
                        {
                            if(!u.gu_parent.equals("") && u.gu_parent.equals(user.gu_userid) )
                            {
                                // Children go one level deeper, into the container that this call
                                // registered under the current row's user id.
                                createUserItemUi(u,level+1,_userlistLayoutItem.get(u.gu_parent));
                            }
                        }
                        imgDropdown.setImageResource(R.drawable.selected_drop_down);
                    }
                    else
                    {
                        for(User u : _users)
                        {
                            if(!u.gu_parent.equals("") && u.gu_parent.equals(user.gu_userid))
                            {
                                if(_userlistLayoutItem.containsKey(u.gu_userid))
                                {
                                    // Removes each direct child's container from this user's
                                    // container and forgets the child's entry, matching the root
                                    // collapse.
                                    _userlistLayoutItem.get(user.gu_userid).removeView(_userlistLayoutItem.get(u.gu_userid));
                                    _userlistLayoutItem.remove(u.gu_userid);
                                }
                            }
                        }
                        imgDropdown.setImageResource(R.drawable.selected_up_down);
                    }
                }
            });


            LinearLayout.LayoutParams _lpImg = new LinearLayout.LayoutParams((int)(30 * getResources().getDisplayMetrics().density), (int) (20 * getResources().getDisplayMetrics().density));
            _lpImg.gravity = Gravity.CENTER_VERTICAL;
            final ImageView imgUser = new ImageView(this);
            imgUser.setImageResource(R.drawable.multiple_users);
            imgUser.setPadding((int) (10 * getResources().getDisplayMetrics().density), 0, 0, 0);
            imgUser.setLayoutParams(_lpImg);
            itemUserLayout.addView(imgUser);
        }
        else
        {
            LinearLayout.LayoutParams _lpImg = new LinearLayout.LayoutParams((int)(30 * getResources().getDisplayMetrics().density), (int) (20 * getResources().getDisplayMetrics().density));
            _lpImg.gravity = Gravity.CENTER_VERTICAL;
            final ImageView imgUser = new ImageView(this);
            imgUser.setPadding((int) (10 * getResources().getDisplayMetrics().density), 0, 0, 0);
            imgUser.setImageResource(R.drawable.single_user);
            imgUser.setLayoutParams(_lpImg);
            itemUserLayout.addView(imgUser);
        }
        LinearLayout.LayoutParams _lpTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _lpTv.gravity = Gravity.CENTER_VERTICAL;
        _lpTv.setMargins((int) (10 * getResources().getDisplayMetrics().density), 0, 0, 0);
        final TextView tvName = new TextView(this);
        tvName.setText(user.gu_userid + " (" + CommonHelper.getAccountType(user.gu_admin) + ")");

        tvName.setLayoutParams(_lpTv);
        itemUserLayout.addView(tvName);

        // The whole row, not just the name, starts the switch.
        itemUserLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                _loadding.setVisibility(View.VISIBLE);
                _products = null;
                switchToUser(view, user);
            }
        });


        userLayout.addView(itemUserLayout);
        //end box item userLayout

        if(parentLayout != null)parentLayout.addView(userLayout);
    }
    /**
     * The notification result comes back to the UI thread through the task's listener before
     * deciding whether to continue. A type 1 notice shows its message and stops the switch. Any
     * other case goes on to load the user's products. A failed fetch (null) ends in the catch: the
     * loader goes and no switch happens.
     */
    private void switchToUser(final View view, final User user) {
        new GetServerNotificationTask(_app, result -> {
            try{
                ServerNotification serverNotification = (ServerNotification) result;
                if(serverNotification.hasNotification && serverNotification.noticeType == 1)
                {
                    _loadding.setVisibility(View.GONE);
                    CreateAlertDialog(view.getContext(),serverNotification.notification);
                }
                else { SelectedUser = user; new GetProductByUserTask(_app, ActivitySwitchUser.this,user.gu_userid).execute(); }
            }catch(Exception ex){
                ex.printStackTrace();
                _loadding.setVisibility(View.GONE);
            }
        }, user.gu_userid).execute();
    }

    /**
     * Scans _users and stops at the first user whose parent id equals this user's id; _users must
     * already be loaded.
     */
    private boolean hasChild(User user)
    {
        boolean response = false;
        for(User u : _users)
        {
            if(u.gu_parent.equals(user.gu_userid))
            {
                response = true;
                break;
            }
        }
        return response;
    }
    /**
     * Shows the message with a single positive button that only dismisses; the view parameter is a
     * Context used to build the dialog.
     */
    private void CreateAlertDialog(Context view,String message)
    {
        AlertDialog.Builder ad  = new AlertDialog.Builder(view);
        ad.setMessage(message).setPositiveButton("Đồng ý",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.create().show();
    }
}
