/*
 * Shows a lock's unlock history for the device serial passed in as "dev_sn", loading it from the
 * server page by page and letting the user delete a whole day of records. onResume and
 * pull-to-refresh reset pageNumber to 0 and call lockRecList, while the footer's load-more
 * listener increments it first. Each response is appended to the shared lockRecords list that
 * backs LockOpenRecordsAdapter, and that list is cleared only when a page-0 response arrives.
 * Deleting runs from the adapter's onActionDel through a confirm dialog to lockrecDelete, which
 * reloads from page 0 on success. DefineLoadMoreView is the list footer that shows the loading,
 * finished, waiting and error states.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.zaldara.smart.R
import com.zaldara.smart.adapter.LockOpenRecordsAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.model.dto.LockRecordDto
import com.zaldara.smart.mvp.device.model.dto.LockRecordItem
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Besides the HTTP calls below, it overrides the inherited callbacks getLockRecordsSuccess,
 * onFailMsg and onSuccess, which update the same refresh layout, list and empty placeholder.
 */
class LockOpenRecordsActivity : BaseActivity(), View.OnClickListener, LockOpenRecordsAdapter.LockOpenRecordClickAction {

    private val presenter = DevicePresenter(this)
    private lateinit var lockRecordsAdapter: LockOpenRecordsAdapter
    /**
     * Row index waiting to be deleted, where -1 means none; set when the user confirms a delete
     * and read by onSuccess to remove that row.
     */
    private var deletePosition = -1
    /**
     * The same list instance is handed to the adapter, so each change must be followed by a notify
     * call before the RecyclerView shows it.
     */
    private var lockRecords = ArrayList<LockRecordItem.FRecord>()
    /**
     * Filled from the intent in initView before any request is sent.
     */
    private var devSn = ""
    /**
     * Page index sent as INDEX; 0 is the first page and also tells the response handler to clear
     * the list before appending.
     */
    private var pageNumber = 0
    private val pageSizeDay = 3
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_open_records_layout)
        // initView must run first so devSn is set before the refresh listener or onResume can
        // request data.
        initView()
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).isRefreshing = true
            // Pull-to-refresh restarts from page 0, so the response replaces the list instead of
            // extending it.
            pageNumber = 0
            lockRecList(devSn)
        }
        val layoutManager = GridLayoutManager(this, 1)
        findViewById<SwipeRecyclerView>(R.id.rv_open_records).addItemDecoration(MyRecyclerViewDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 1, R.color.color_f))// 添加分割线。
        layoutManager.setAutoMeasureEnabled(true)
        findViewById<SwipeRecyclerView>(R.id.rv_open_records).setLayoutManager(layoutManager)
        lockRecordsAdapter = LockOpenRecordsAdapter(lockRecords, this)
        lockRecordsAdapter.setLockOpenRecordClickAction(this)
        // One view is added as the footer and also registered as the load-more view, so
        // SwipeRecyclerView drives its onLoading, onLoadFinish and onWaitToLoadMore states.
        val loadMoreView = DefineLoadMoreView(this)
        findViewById<SwipeRecyclerView>(R.id.rv_open_records).addFooterView(loadMoreView)
        findViewById<SwipeRecyclerView>(R.id.rv_open_records).setLoadMoreView(loadMoreView)
        findViewById<SwipeRecyclerView>(R.id.rv_open_records).setLoadMoreListener(mLoadMoreListener)
        findViewById<SwipeRecyclerView>(R.id.rv_open_records).setAdapter(lockRecordsAdapter)
    }


    private val mLoadMoreListener = object : SwipeRecyclerView.LoadMoreListener {
        override fun onLoadMore() {
            Log.e("KKK", "mLoadMoreListener")
            // Incremented before the request, so after page 0 the next load sends INDEX 1;
            // onFailure does not roll it back.
            pageNumber++
            lockRecList(devSn)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the list reloads from page 0 each time and any
        // later pages already loaded are dropped.
        showLoadingDialog()
        pageNumber = 0
        lockRecList(devSn)
    }
    private fun lockRecList(devSn: String) {
        val fh = FinalHttp()
        val pa = AjaxParams()
        // The body is one form field "param" holding this JSON; the token is read from preferences
        // under the key equal to the saved USER_NAME value.
        val jo = JSONObject()
        jo.put("LOCKER_SN", devSn)
        jo.put("INDEX", pageNumber)
        jo.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        pa.put("param", jo.toString())
        fh.post("$SERVER/smart_server/blelocker/lockRecList.do?", pa, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---",""+t.toString())
                // Runs for every successful response, including load-more and pull-to-refresh
                // requests that opened no dialog.
                dissMissLoadingDialog()
                val dto = Gson().fromJson(t.toString(), LockRecordDto::class.java)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).isRefreshing = false
                // Only code 100 touches the list; any other code shows the server's msg and leaves
                // the list and footer as they were.
                if (dto.code==100) {
                    // pageNumber is read when the response arrives, so a page-0 response clears
                    // the old rows before its own are added.
                    if (pageNumber == 0) {
                        lockRecords.clear()
                    }
                    if (!dto.data.isEmpty()) {
                        // Rows pass through TimeUtil.convertList first; each row's time later
                        // becomes the DATE sent when deleting.
                        lockRecords.addAll(TimeUtil.convertList(dto.data))
                    }
                    // Footer state comes from the whole accumulated list, not this page: any rows
                    // give dataEmpty=false, hasMore=true (footer invisible but keeping its space),
                    // none give dataEmpty=true, hasMore=false (the no-data text).
                    if (lockRecords.size > 0) {
                        findViewById<SwipeRecyclerView>(R.id.rv_open_records).loadMoreFinish(false, true)
                    } else {
                        findViewById<SwipeRecyclerView>(R.id.rv_open_records).loadMoreFinish(true, false)
                    }
                    // With rows, the list is shown and redrawn; with none, the refresh layout is
                    // hidden and the empty placeholder shown.
                    if (lockRecords.size > 0) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.rl_open_records_empty).visibility = View.GONE
                        if (lockRecordsAdapter != null) {
                            lockRecordsAdapter.notifyDataSetChanged()
                        }
                    } else {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).visibility = View.INVISIBLE
                        findViewById<RelativeLayout>(R.id.rl_open_records_empty).visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@LockOpenRecordsActivity, dto.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On failure the list, footer and pageNumber stay as they were; only the loading
            // dialog and refresh spinner are cleared.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).isRefreshing = false
            }
        })
    }

    /**
     * List footer whose LoadMoreView methods SwipeRecyclerView calls to switch between its
     * loading, finished, waiting and error texts.
     */
    class DefineLoadMoreView(context: Context) : LinearLayout(context), SwipeRecyclerView.LoadMoreView, View.OnClickListener {

        private val mProgressBar: ProgressBar
        private val mTvMessage: TextView

        private var mLoadMoreListener: SwipeRecyclerView.LoadMoreListener? = null

        init {
            layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            // Stays hidden until SwipeRecyclerView reports a load state.
            visibility = View.GONE
            val minHeight = 60 // dp
            // Converts 60 dp to pixels, adding 0.5 before truncating so it rounds to nearest:
            // density 2.75 gives 165.5, stored as 165.
            minimumHeight = (resources.displayMetrics.density * minHeight + 0.5).toInt()

            View.inflate(context, R.layout.layout_fotter_loadmore, this)

            mProgressBar = findViewById(R.id.progress_bar)
            mTvMessage = findViewById(R.id.tv_message)

            // A tap runs the listener saved by onWaitToLoadMore; before that call the tap does
            // nothing.
            setOnClickListener(this)
        }

        override fun onLoading() {
            // Shows the spinner with a please-wait loading message.
            this@DefineLoadMoreView.visibility = View.VISIBLE
            mProgressBar.visibility = View.VISIBLE
            mTvMessage.visibility = View.VISIBLE
            mTvMessage.text = "正在努力加载，请稍后"
            Log.e("kkk", "onLoading()")
        }

        override fun onLoadFinish(dataEmpty: Boolean, hasMore: Boolean) {
            Log.e("kkk", "onLoadFinish()")
            // With no more pages the footer stays visible without spinner, reading "no data for
            // now" when dataEmpty is true and "no more data" otherwise.
            if (!hasMore) {
                this@DefineLoadMoreView.visibility = View.VISIBLE
                if (dataEmpty) {
                    mProgressBar.visibility = View.GONE
                    mTvMessage.visibility = View.VISIBLE
                    mTvMessage.text = "暂时没有数据"
                } else {
                    mProgressBar.visibility = View.GONE
                    mTvMessage.visibility = View.VISIBLE
                    mTvMessage.text = "没有更多数据啦"
                }
            } else {
                // INVISIBLE rather than GONE keeps the footer's minimum height while more pages
                // may follow.
                this@DefineLoadMoreView.visibility = View.INVISIBLE
            }
        }

        override fun onWaitToLoadMore(loadMoreListener: SwipeRecyclerView.LoadMoreListener) {
            // Kept so a tap on the footer can start the load by hand; the text asks the user to
            // tap to load more.
            this.mLoadMoreListener = loadMoreListener

            this@DefineLoadMoreView.visibility = View.VISIBLE
            mProgressBar.visibility = View.GONE
            mTvMessage.visibility = View.VISIBLE
            mTvMessage.text = "点我加载更多"
        }

        override fun onLoadError(errorCode: Int, errorMessage: String) {
            this@DefineLoadMoreView.visibility = View.VISIBLE
            mProgressBar.visibility = View.GONE
            mTvMessage.visibility = View.VISIBLE
            // Shows the given error text as is, without the spinner.
            mTvMessage.text = errorMessage
        }

        override fun onClick(v: View) {
            if (mLoadMoreListener != null) {
                mLoadMoreListener!!.onLoadMore()
            }
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_open_records_back).setOnClickListener(this)

        // The intent must carry a "dev_sn" string; without it the !! throws and the activity fails
        // in onCreate.
        devSn = intent.getStringExtra("dev_sn")!!
    }

    override fun onClick(v: View) {
        // Matches the clicked view by equality against the back button found by id; other views
        // fall through and nothing happens.
        when (v) {
            findViewById<ImageView>(R.id.iv_open_records_back) -> {
                finish()
            }
        }
    }

    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val dialog = Dialog(this)
        val retView = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel = retView.findViewById<TextView>(R.id.tv_cancel)
        val tvOk = retView.findViewById<TextView>(R.id.tv_ok)
        val tvDesc = retView.findViewById<TextView>(R.id.tv_desc)
        tvDesc.text = commonMsg
        tvCancel.setOnClickListener { dialog.dismiss() }
        tvOk.setOnClickListener {
            dialog.dismiss()
            // Saved before the request so onSuccess can remove that row; the row's time string is
            // what gets sent as DATE.
            deletePosition = position
            showLoadingDialog()
            lockrecDelete(lockRecords[position].time)  //删除当天的所有记录
        }
        dialog.setContentView(retView)
        val window = dialog.window
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = window.attributes
        // Width is 690 passed through px2dp and back through dp2px, so the final pixel width
        // depends on both helpers' rounding.
        lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        window.attributes = lp
        dialog.show()
    }

    /**
     * Sends the date and lock serial; on code 100 it reloads from page 0 so the list matches the
     * server, and deletePosition is not read on this path.
     */
    private fun  lockrecDelete(date: String) {
        val fh = FinalHttp()
        val pa = AjaxParams()
        val jo = JSONObject()
        jo.put("DATE", date)
        jo.put("LOCKER_SN", devSn)
        jo.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        pa.put("param", jo.toString())
        fh.post("$SERVER/smart_server/blelocker/lockrecDelete.do?", pa, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---",""+t.toString())
                dissMissLoadingDialog()
                val result = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                if (result.code==100) {
                    Toast.makeText(this@LockOpenRecordsActivity, "删除成功", Toast.LENGTH_SHORT).show()
                    pageNumber = 0
                    lockRecList(devSn)
                } else {
                    Toast.makeText(this@LockOpenRecordsActivity, result.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                // On failure only the loading dialog closes; no message is shown and the list is
                // unchanged.
                Log.e("yyyy-f---",strMsg)
                dissMissLoadingDialog()
            }
        })
    }
    /**
     * Called by the adapter when a row's delete action is used; the prompt asks the user to
     * confirm deleting that day's records.
     */
    override fun onActionDel(position: Int) {
        showConfirmDialog("确定要删除当天记录吗?", position)
    }

    /**
     * Footer state follows the size of records, while visibility and redraw follow lockRecords,
     * which this method leaves unchanged.
     */
    override fun getLockRecordsSuccess(records: List<LockRecordDto.LockRecord>) {
        super.getLockRecordsSuccess(records)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).isRefreshing = false
        dissMissLoadingDialog()

        if (records.size > 0) {
            findViewById<SwipeRecyclerView>(R.id.rv_open_records).loadMoreFinish(false, true)
        } else {
            findViewById<SwipeRecyclerView>(R.id.rv_open_records).loadMoreFinish(true, false)
        }

        if (lockRecords.size > 0) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_open_records_empty).visibility = View.GONE
            if (lockRecordsAdapter != null) {
                lockRecordsAdapter.notifyDataSetChanged()
            }
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.rl_open_records_empty).visibility = View.VISIBLE
        }

    }

    /**
     * Any failure switches to the empty placeholder and hides the list, even when rows are already
     * loaded.
     */
    override fun onFailMsg(errorMsg: String) {
        super.onFailMsg(errorMsg)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).isRefreshing = false
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.rl_open_records_empty).visibility = View.VISIBLE
    }

    /**
     * With a pending delete, removes that row locally: deletePosition 2 leaving 5 rows calls
     * notifyItemRangeChanged(2, 3), rebinding rows 2 to 4 so their positions stay current;
     * deletePosition keeps its value afterwards.
     */
    override fun onSuccess(successMsg: String) {
        super.onSuccess(successMsg)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).isRefreshing = false
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        if (deletePosition != -1) {
            lockRecords.removeAt(deletePosition)
            findViewById<SwipeRecyclerView>(R.id.rv_open_records).adapter!!.notifyItemRemoved(deletePosition)
            findViewById<SwipeRecyclerView>(R.id.rv_open_records).adapter!!.notifyItemRangeChanged(deletePosition, lockRecords.size - deletePosition)
        }
        if (lockRecords.size > 0) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_open_records_empty).visibility = View.GONE
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_open_records).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.rl_open_records_empty).visibility = View.VISIBLE
        }

    }
}
