/*
 * Shows one of five panels on an about screen, chosen by the CATEGORY string extra of the
 * launching intent, and lets the version panel check for a newer release. onCreate binds the
 * panels, the title and the back button, then calls one view method. That method hides the other
 * four panels, sets the title, and for the text panels renders a fixed HTML string into a
 * TextView. The version panel shows the installed versionName and wires an update button to
 * forceUpdate, which starts ForceUpdateAsync. That task reads a version text from a store web page
 * on a worker thread, then either opens the store app or reports that the app is current.
 */
package com.gartaren.speedtest.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import vn.brirebex.ispeed.R;

/**
 * The panel, title and back-button fields are assigned in onCreate before any view method runs,
 * and every view method relies on them being set.
 */
public class AboutActivity extends BaseActivity {
    /**
     * Each view method sets all five of these, so exactly one panel is VISIBLE after any of them
     * runs.
     */
    private LinearLayout viewAbout,viewPolicy,viewInfo,viewContact,viewVersion;
    /**
     * Looked up only in viewVersion, so it stays null while another panel is shown.
     */
    private TextView txtVersion;
    private ImageButton img_back;
    private TextView tv_title;
    /**
     * Raw CATEGORY extra, matched against the panel keywords ignoring case.
     */
    private String category;
    private static final String TAG = "AboutActivity";

    /**
     * Rendered by viewAbout into the R.id.active TextView through Html.fromHtml, so the p, big,
     * strong and font color tags become styled text.
     */
    private String aboutHtml = "<p> <big>     <strong>GIỚI</strong>     <strong> THIỆU,</strong>     <strong> </strong>     <strong>         ĐIỀU KHOẢN SỬ DỤNG ỨNG DỤNG ĐO TỐC ĐỘ TRUY CẬP INTERNET VIỆT NAM         (i-SPEED     </strong>     <strong> </strong>     <strong>BY ACME</strong>     <strong>)</strong> </big> </p> <p>     i-Speed by ACME (i-Speed) là ứng dụng đo tốc độ truy cập Internet Việt Nam     do Acme Labs (ACME) thuộc Bộ Thông tin và Truyền thông     xây dựng, phát triển. Người sử dụng vui lòng đọc kỹ Điều khoản sử dụng     trước khi tiến hành cài đặt, sử dụng bất kỳ phần nào của ứng dụng (bao gồm     nhưng không giới hạn các phần mềm, các file và các tài liệu liên quan).     Người dùng chấp thuận và đồng ý thực hiện các quy định và điều kiện trong     Điều khoản này khi thực hiện các thao tác trên đây. </p> <p> <big>      <strong>Điều 1. Giới thiệu về ứng dụng</strong> </big> </p> <p>     Ứng dụng i-Speed giúp người dùng Internet Việt Nam có thể tự kiểm tra, tự     đánh giá tốc độ truy cập Internet với các thông số: tốc độ tải xuống     (Download), tốc độ tải lên (Upload), trễ (Ping, Jitter). </p> <p>     Là hệ thống đo trung lập, i-Speed phản ánh trung thực kết quả đo tốc độ     truy cập Internet của người dùng. Dữ liệu đo sẽ đóng góp hỗ trợ cơ quan     quản lý xây dựng, phát triển hạ tầng, dịch vụ Internet tại Việt Nam; nâng     cao chất lượng dịch vụ của doanh nghiệp cung cấp dịch vụ Internet; bảo vệ     quyền lợi người sử dụng Internet. </p> <p>     Người dùng có thể cài đặt ứng dụng trên thiết bị điện thoại di động, máy     tính bảng dùng hệ điều hành Android, iOS (Apple) hoặc thực hiện đo trực     tiếp trên trang web <font color='#48d9ff'>https://portal.example</font>     hoặc <font color='#48d9ff'>https://mirror.example</font>. </p> <p> <big>     <strong>Điều 2. Cập nhật</strong> </big> </p> <p>     Ứng dụng này có thể được cập nhật thường xuyên bởi Acme Labs. Phiên bản cập nhật sẽ được chúng tôi công bố chính thức tại Website    <font color='#48d9ff'>https://portal.example</font>. Phiên bản cập nhật sẽ     thay thế cho các quy định và điều khoản ban đầu. Người dùng có thể truy cập     vào ứng dụng hoặc Website trên để xem nội dung chi tiết của phiên bản cập     nhật. </p> <p> <big>     <strong>         Điều 3. Quyền truy cập, thu thập thông tin     </strong> </big> </p> <p>Khi sử dụng công cụ đo tốc độ truy cập Internet Việt Nam trên trên Website (<font color='#48d9ff'>https://measure.example</font>, <font color='#48d9ff'>https://portal.example</font>) và trên Ứng dụng i-Speed, người dùng sẽ được hỏi về việc cho phép truy cập về vị trí địa lý, quyền quản lý cuộc gọi của thiết bị sử dụng. Người dùng có thể đồng ý hoặc không đồng ý. Dữ liệu vị trí phục vụ chọn điểm đo tối ưu nhất, thông tin khoảng cách đến các điểm đo và phục vụ thống kê theo địa phương. Ứng dụng chỉ dùng quyền quản lý cuộc gọi để lấy thông tin chính xác về kết nối mạng di động, dịch vụ 5G, nhà cung cấp dịch vụ.</p><p>Ngoài dữ liệu về vị trí địa lý, khi sử dụng Ứng dụng i-Speed, người dùng đồng ý cho phép ứng dụng có quyền truy cập vào những dữ liệu sau: Thông tin về thiết bị di động cài ứng dụng (hệ điều hành, phiên bản hệ điều hành, chủng loại của thiết bị); Thông số kỹ thuật kết nối mạng Internet.</p>  <p> <big>     <strong>Điều </strong>     <strong>4</strong>     <strong>. Quyền, trách nhiệm của người dùng</strong> </big> </p> <p>     Được bảo vệ thông tin người dùng theo quy định của pháp luật. </p> <p>     Trong quá trình sử dụng ứng dụng, người dùng được sử dụng các dịch vụ hỗ     trợ theo quy định. Khi phát hiện ra lỗi của sản phẩm, người dùng hãy thông     báo cho chúng tôi. </p> <p>     Thực hiện quyền và trách nhiệm khác theo quy định pháp luật. </p> <p>     Mọi sự hỗ trợ xin liên hệ: </p> <p> Acme Labs (ACME)</p> <p>Website: <font color='#48d9ff'>https://acme.example</font>; Email:    <font color='#48d9ff'>support@acme.example</font>. </p>";
    /**
     * Rendered by viewInfo into the R.id.info TextView.
     */
    private String infoHtml = "<p>     Các thông số phản ánh tốc độ truy cập Internet bao gồm: tốc độ tải xuống (Download), tốc độ tải lên (Upload), thời gian trễ (Ping, Jitter: đo qua giao thức http). </p> <p> <big>     <strong>Tốc độ Download</strong>     : </big> </p> <p>     Là tốc độ lấy, tải dữ liệu từ điểm đo đến thiết bị người dùng tại thời     điểm kiểm tra. Tốc độ download càng cao thì việc tải dữ liệu từ Internet về     máy người dùng càng nhanh, phù hợp với việc xem tin tức, phim, video clip     trực tuyến, tải tài liệu, tải file, tải thư điện tử (email). </p> <p>     Đơn vị đo là Mbps. </p> <p> <big>     <strong>Tốc độ Upload</strong>     : </big> </p> <p>     Là tốc độ đẩy, tải dữ liệu lên từ thiết bị người dùng tới điểm đo tại     thời điểm kiểm tra. Tốc độ upload càng cao thì việc đẩy dữ liệu từ thiết bị     của người dùng lên Internet càng nhanh, phù hợp với việc gửi file, tài     liệu, video clip, gửi thư điện tử (email).<em></em> </p> <p>     Đơn vị đo là Mbps.<em></em> </p> <p> <big>  <strong>   Thời gian trễ Ping, Jitter: </big></strong> </p> <p>     Ping và Jitter là hai thông số rất quan trọng với các dịch vụ thoại,     video, video games … trên Internet, nếu 2 tham số này cao thì sẽ gây ra     hiện tượng méo tiếng và vỡ hình. </p> <p>Thông tin chi tiết về tốc độ khuyến nghị với các loại ứng dụng, truy cập tại <font color='#48d9ff'>https://measure.example/thong-so-do</font></p>";
    /**
     * Rendered by viewContact into the R.id.activeContact TextView.
     */
    private String contactHtml = "<p>     Mọi sự hỗ trợ xin liên hệ: </p> <p>     Acme Labs (ACME) </p> <p>Website: <font color='#48d9ff'>https://acme.example</font>; Email: <font color='#48d9ff'>support@acme.example</font></p>";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or every lookup returns
        // null.
        setContentView(R.layout.activity_about);

        viewAbout = findViewById(R.id.viewAbout);
        viewPolicy = findViewById(R.id.viewPolicy);
        viewInfo = findViewById(R.id.viewInfor);
        viewContact = findViewById(R.id.viewContact);
        viewVersion = findViewById(R.id.viewVersion);

        tv_title = findViewById(R.id.tv_title);
        img_back = findViewById(R.id.img_back);
        // Routes the title-bar back button through onBackPressed, so it and the system back key
        // take the same path.
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The keywords about, policy, information and contact pick their panels in any letter
        // case. Any other non-null value, for example VERSION or foo, falls through to the version
        // panel. A missing extra selects no panel, so every panel keeps the visibility its layout
        // gives it and the title is not set.
        if (getIntent()!=null){
            category = getIntent().getStringExtra("CATEGORY");
            if (category != null){
                if (category.equalsIgnoreCase("about")){
                    viewAbout();
                } else if (category.equalsIgnoreCase("policy")){
                    viewPolicy();
                } else if (category.equalsIgnoreCase("information")){
                    viewInfo();
                } else if (category.equalsIgnoreCase("contact")){
                    viewContact();
                } else {
                    viewVersion();
                }

            }
        }

    }

    private void viewAbout(){
        viewAbout.setVisibility(View.VISIBLE);
        viewPolicy.setVisibility(View.GONE);
        viewInfo.setVisibility(View.GONE);
        viewContact.setVisibility(View.GONE);
        viewVersion.setVisibility(View.GONE);

        tv_title.setText("Giới thiệu");
        TextView display = findViewById(R.id.active);
        // FROM_HTML_MODE_COMPACT exists only from API 24 (N). Older devices use the one-argument
        // fromHtml, which is deprecated from that level on. The same check is repeated in viewInfo
        // and viewContact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            display.setText(Html.fromHtml(aboutHtml, Html.FROM_HTML_MODE_COMPACT));
        }else{
            display.setText(Html.fromHtml(aboutHtml));
        }
    }

    /**
     * Unlike the other text panels, this one fills no TextView, so the policy panel shows only
     * what its layout holds.
     */
    private void viewPolicy(){
        viewAbout.setVisibility(View.GONE);
        viewPolicy.setVisibility(View.VISIBLE);
        viewInfo.setVisibility(View.GONE);
        viewContact.setVisibility(View.GONE);
        viewVersion.setVisibility(View.GONE);

        tv_title.setText("Chính sách");

    }

    /**
     * Shows the measurement-parameter explanation panel and renders infoHtml into it.
     */
    private void viewInfo(){
        viewAbout.setVisibility(View.GONE);
        viewPolicy.setVisibility(View.GONE);
        viewInfo.setVisibility(View.VISIBLE);
        viewContact.setVisibility(View.GONE);
        viewVersion.setVisibility(View.GONE);
        tv_title.setText("Giải thích về các thông số đo");
        TextView display = findViewById(R.id.info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            display.setText(Html.fromHtml(infoHtml, Html.FROM_HTML_MODE_COMPACT));
        }else{
            display.setText(Html.fromHtml(infoHtml));
        }

    }

    /**
     * Shows the contact panel and renders contactHtml into it.
     */
    private void viewContact(){
        viewAbout.setVisibility(View.GONE);
        viewPolicy.setVisibility(View.GONE);
        viewInfo.setVisibility(View.GONE);
        viewContact.setVisibility(View.VISIBLE);
        viewVersion.setVisibility(View.GONE);
        tv_title.setText("Thông tin liên hệ");
        TextView display = findViewById(R.id.activeContact);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            display.setText(Html.fromHtml(contactHtml, Html.FROM_HTML_MODE_COMPACT));
        }else{
            display.setText(Html.fromHtml(contactHtml));
        }

    }

    private void viewVersion(){
        viewAbout.setVisibility(View.GONE);
        viewPolicy.setVisibility(View.GONE);
        viewInfo.setVisibility(View.GONE);
        viewContact.setVisibility(View.GONE);
        viewVersion.setVisibility(View.VISIBLE);
        // Looked up here rather than in onCreate, so txtVersion is set only when this panel is
        // chosen.
        txtVersion = findViewById(R.id.txtVersion);
        //Version of App
        try {
            // If the package lookup throws, the trace is printed and the version text keeps
            // whatever the layout gave it.
            String currentVersion =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            txtVersion.setText(currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv_title.setText("Phiên bản, cập nhật ứng dụng");
        // Each press calls forceUpdate, which starts a new ForceUpdateAsync of its own.
        Button btnUpdate = findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Cập nhật
                forceUpdate();
            }
        });
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //Version
    private void forceUpdate(){
        // Reads versionName from the package manager again rather than from txtVersion. It passes
        // that name, with this activity as the context, to a new task.
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String currentVersion = packageInfo.versionName;
        new ForceUpdateAsync(currentVersion,AboutActivity.this).execute();
    }

    /**
     * Inner, non-static AsyncTask, so it can call the enclosing activity's runOnUiThread and toast
     * with AboutActivity.this. doInBackground stores the scraped text in latestVersion on a worker
     * thread. onPostExecute reads that field on the main thread after doInBackground has returned,
     * so the returned JSONObject plays no part in the decision.
     */
    public class ForceUpdateAsync extends AsyncTask<String,String, JSONObject> {
        /**
         * Stays null when the request throws or the page lacks the element. In that case
         * onPostExecute shows nothing.
         */
        private String latestVersion;
        /**
         * The installed versionName as read in forceUpdate.
         */
        private String currentVersion;
        /**
         * The activity that started the task, used for the package name, toasts and the store
         * intent.
         */
        private Context context;

        public ForceUpdateAsync(String currentVersion, Context context) {
            this.currentVersion = currentVersion;
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                // Scrapes the Play Store details page for this package, in English, with a 30000
                // ms timeout; the ispeed.store.url property points it at another page. The CSS
                // selector depends on the page's exact element positions. If nothing matches,
                // first() gives null and latestVersion stays null.
                Element versionElement = Jsoup.connect(System.getProperty("ispeed.store.url", "https://play.google.com/store/apps/details?id=")
                        +context.getPackageName()+"&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first();
                // The store page may not contain the version element
                if (versionElement != null) {
                    // ownText takes only the element's direct text, not text inside its child
                    // elements.
                    latestVersion = versionElement.ownText();
                }
                Log.e("latestversion", "---" + latestVersion);
            } catch (IOException e) {
                // doInBackground runs off the main thread, so the toast is posted to the UI
                // thread. The method still returns afterwards, and because latestVersion was never
                // set, onPostExecute stays silent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AboutActivity.this, "Không thể kiểm tra phiên bản mới, vui lòng thử lại sau!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The check is case-insensitive string equality, not an ordering. Installed 2.1.0
            // against page 2.0.9 differs and opens the store, even though the page is older.
            // Installed 2.1.0 against page 2.1.0 shows the up-to-date toast.
            if (latestVersion != null){
                if(!currentVersion.equalsIgnoreCase(latestVersion)){
                    openStore();
                } else {
                    // onPostExecute already runs on the main thread, so runOnUiThread runs this
                    // toast at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Ứng dụng đã được cập nhật phiên bản mới nhất.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            super.onPostExecute(jsonObject);
        }

        public void openStore(){
            // A device without an app store has nothing that opens the market link.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Không tìm thấy cửa hàng ứng dụng để cập nhật!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
