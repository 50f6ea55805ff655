/*
 * Shows the locally held records that are awaiting or in progress as a swipe list, and routes the
 * user to scan a new record, open one, delete one or open the upload web page. Each onResume
 * rebuilds the list from GlobalVar.getRecords(), so changes made in other screens show up on
 * return. Every row stores the record's index in that shared list. The delete and open actions use
 * that index rather than the row position. A pending error title and message left in GlobalVar are
 * shown once on resume and then cleared.
 */
package com.sellavel.cpamibe.ui.securityCheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.net.TransportFactory;
import ezek.tool.ShareTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceActivity extends CustomActivity implements View.OnClickListener {


    private SwipeListView placeListView;
    /**
     * Shown by the SwipeListView in place of the list whenever the adapter holds no rows.
     */
    private TextView placeListViewEmptyView;
    private Button uploadLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        init();
    }

    private void init(){
        // These views must be bound before onResume calls refreshList, which sets an adapter on
        // placeListView.
        placeListView = (SwipeListView)findViewById(R.id.placeListView);
        placeListViewEmptyView = (TextView)findViewById(R.id.placeListViewEmptyView);
        uploadLink = (Button)findViewById(R.id.uploadLink);
        uploadLink.setOnClickListener(this);
        placeListView.setEmptyView(placeListViewEmptyView);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id){
            // Goes back, then plays a slide-right transition for the closing screen.
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            case R.id.placeQR:
                // A scan is blocked first by missing connectivity and then by the record limit.
                // When the permission check fails, nothing is started here.
                TransportFactory transportFactory = TransportFactory.getInstance();
                if(!transportFactory.haveInternet(PlaceActivity.this)){
                    ShareTool.alertMessage(this,"無法使用網路","請開啟Wi-Fi或行動網路連線方可下載案件資料");
                }else{
                    // New QR entries are refused once 50 records are held; below that the
                    // camera permission check must also pass.
                    if(GlobalVar.getRecords().size() < 50) {
                        if (ShareTool.hasPermission(PlaceActivity.this, ShareTool.PERMISSION_CAMERA)) {
                            Intent intent = new Intent(PlaceActivity.this, PlaceQrcodeActivity.class);
                            startActivity(intent);
                        }
                    }else{
                        ShareTool.alertMessage(PlaceActivity.this, getResources().getString(R.string.msg_title_over_records_limit),
                                getResources().getString(R.string.msg_over_records_limit));
                    }
                }
                break;
        }


        // Both handled cases fall through to the superclass result after their own action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up records added or deleted in other activities since this one was
        // last visible.
        refreshList();
        if(!GlobalVar.getInstance().getErrMsg().isEmpty())
        {
            ShareTool.alertMessage(this,
                    GlobalVar.getInstance().getErrTtile(),
                    GlobalVar.getInstance().getErrMsg()
            );
            // Clearing both values keeps the same alert from reappearing on the next resume.
            GlobalVar.getInstance().setErrTtile("");
            GlobalVar.getInstance().setErrMsg("");
        }
    }

    private void refreshList(){
        // "recIndex" is not shown as text; it carries the record's position in
        // GlobalVar.getRecords() to the row's click handlers.
        String[] from = new String[]{
                "placeName", "placeNumber",
                "placeStatus", "recIndex"}; //refer to adapter value
        // Holds five ids against four keys. getView reads the fourth and fifth entries directly as
        // the delete button and the clickable row block, so this order must match getView.
        int[] to = new int[]{
                R.id.placeName, R.id.placeNumber,
                R.id.placeStatus, R.id.placeDelete, R.id.placeBlock};//refer to convertView

        ArrayList<HashMap<String,Object>> listData = new ArrayList<>();
        if(GlobalVar.getRecords() != null){
            int p = GlobalVar.getRecords().size();
            for(int i = 0; i < p; i++) {
                HashMap<String, Object> item = new HashMap<>();
                String status = GlobalVar.getRecords().get(i).get(("status")).toString();
                // A record is kept when its status text occurs inside "0,1", which admits "0" and
                // "1". Any other kept status is labelled as in progress.
                if ( ("0,1").contains(status)) {
                    item.put(from[0], GlobalVar.getRecords().get(i).get("decnam").toString());
                    item.put(from[1], GlobalVar.getRecords().get(i).get("decid").toString());
                    String statusName = status.equals("0") ? "尚未作業" : "作業中";
                    item.put(from[2], statusName);
                    // Stores the unfiltered index. For example, record statuses ["2","0","1"] give
                    // two rows whose recIndex values are 1 and 2, not 0 and 1.
                    item.put(from[3], i);
                    listData.add(item);
                }
            }
        }

        PlaceActivity.PlaceListAdapter placeListAdapter =
                new PlaceActivity.PlaceListAdapter(
                        this, listData,
                        R.layout.list_place, from, to);
        placeListView.setAdapter(placeListAdapter);
        // A new adapter is built on every refresh, so recIndex values always match the current
        // record list.
        ShareTool.swipeListViewReload(placeListView,this);
    }

    /**
     * Binds rows itself in getView instead of relying on SimpleAdapter's mapping. It keeps its own
     * references to the data, keys, ids and layout for that purpose.
     */
    private class PlaceListAdapter extends SimpleAdapter {
        private String[] from;
        private int[] to;
        private Context context;
        private List<? extends Map<String, ?>> data;
        private int resource;

        public PlaceListAdapter(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.data = data;
            this.resource = resource;
            this.to = to;
            this.from = from;

        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so the click listeners created below capture this row's record index.
            final int recIndex;
            ViewHolder viewHolder;
            // Recycled rows reuse the cached ViewHolder and skip the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(resource, null);
                viewHolder.placeName = (TextView) convertView.findViewById(to[0]);
                viewHolder.placeNumber = (TextView) convertView.findViewById(to[1]);
                viewHolder.placeStatus = (TextView) convertView.findViewById(to[2]);
                viewHolder.placeDelete = (Button) convertView.findViewById(to[3]);
                viewHolder.placeBlock = (LinearLayout) convertView.findViewById(to[4]);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.placeName.setText(data.get(position).get(from[0]).toString());
            viewHolder.placeNumber.setText(data.get(position).get(from[1]).toString());
            String status = data.get(position).get(from[2]).toString();
            // Safe to cast because refreshList stores this value as an autoboxed int.
            recIndex = (int)data.get(position).get(from[3]);
            viewHolder.placeStatus.setText(status);

            // Colour follows the label text chosen in refreshList: green for in progress, dark
            // grey otherwise.
            if (status.equals("作業中")){
                viewHolder.placeStatus.setTextColor(getResources().getColor(R.color.colorGreen));
            }else{
                viewHolder.placeStatus.setTextColor(getResources().getColor(R.color.colorGrayDark));
            }
            // Listeners are replaced on every bind so a recycled view never acts on the record
            // index of the row it showed before.
            viewHolder.placeDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The dialog cannot be dismissed by tapping outside it, so the user must pick
                    // yes or no. Choosing no does nothing.
                    new AlertDialog.Builder(PlaceActivity.this)
                        .setTitle("刪除紀錄")
                        .setMessage("是否確定要刪除此筆紀錄")
                        .setCancelable(false)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                GlobalVar.deleteData(PlaceActivity.this,recIndex);
                                // Deleting shifts the indexes of later records. Rebuilding the
                                // list right away keeps every row's recIndex pointing at the right
                                // record.
                                refreshList();
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        } )
                        .show();

                }
            });
            viewHolder.placeBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaceActivity.this, PlaceFloorActivity.class);
                    // PlaceFloorActivity receives the shared-list index under "recpos" together
                    // with a "proType" of "0".
                    intent.putExtra("recpos", recIndex);
                    intent.putExtra("proType", "0");
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Caches a row's child views on the row's tag for reuse.
         */
        class ViewHolder {
            TextView placeName;
            TextView placeNumber;
            TextView placeStatus;
            Button  placeDelete;
            LinearLayout placeBlock;

        }
    }
    /**
     * Only uploadLink registers this activity as its click listener. The browser URL is the
     * concatenation of two string resources: the server base and the upload path.
     */
    @Override
    public void onClick(View v) {
        String url = getResources().getString(R.string.ip_test_srv)+
                getResources().getString(R.string.url_web_upload);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
