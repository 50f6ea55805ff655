/*
 * Seeds the shared GlobalVar singleton the first time an activity is created while it holds no
 * collection records: the checker ID is read from private preferences and then records are loaded.
 * Subclasses get this by calling super.onCreate.
 */
package ezek.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.sellavel.cpamibe.pubVar.GlobalVar;

/*
 * 统一更新检测者编号、更新采集记录
 */

public class BasicActivity extends AppCompatActivity{

    private Boolean hasGPS = false;
    private Boolean hasPhoto = false;
    
    private Boolean hasStore = false;
    private Boolean hasHttp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, so the activity is set up before preferences are accessed.
        super.onCreate(savedInstanceState);
    
        //如果全局变量里没有采集记录
        if(GlobalVar.getInstance().getRecords() == null
            || GlobalVar.getInstance().getRecords().size() == 0) {
    
            //更新检测者编号
            SharedPreferences preferences = getSharedPreferences(
                    "Preference", Context.MODE_PRIVATE);
            // Defaults to an empty string when no checker ID has been saved.
            String savedId = preferences.getString("chkerID_preference","");
            GlobalVar.getInstance().setChkerID(savedId);
    
            //更新全局变量中的采集记录
            GlobalVar.readRecords(BasicActivity.this);
        }
        
    }
    
}
