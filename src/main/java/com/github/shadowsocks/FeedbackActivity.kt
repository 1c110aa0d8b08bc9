/*
 * Shows a fixed list of feedback choices, lets the user pick one, and posts the chosen text with a
 * node id to the server. onCreate reads the "nodeid" extra before initView binds the views, list
 * adapter, click handler and commit button. onCommit builds the request from nodeid and the shared
 * selectedIndex, closes the screen on success and shows a toast on error.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.shadowsocks.fragment.adapter.FeedbackAdapter
import com.github.shadowsocks.fragment.net.SimpleResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.lzy.okgo.model.HttpParams

import com.lzy.okgo.model.Response
import com.lzy.okgo.OkGo

class FeedbackActivity : LinkitVpnAppCompatActivity() {

    private val layoutManager by lazy { LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)  }
    val feedbackItems by lazy { resources.getStringArray(R.array.feedback_items) }
    lateinit var myAdapter :FeedbackAdapter
    lateinit var ryl_view : RecyclerView
    lateinit var etComment : EditText
    lateinit var btCommit : Button
    lateinit var nodeid : String

    companion object{
        /**
         * Held in the companion object, so it is shared by all instances and kept after the
         * activity finishes; a reopened screen starts on the last choice. It must stay a valid
         * index into feedbackItems, since onCommit reads it directly.
         */
        var selectedIndex : Int = 0
    }

    private fun initView() {
        ryl_view = findViewById(R.id.ryl_view)
        etComment = findViewById(R.id.etComment)
        btCommit = findViewById(R.id.btCommit)

        ryl_view.layoutManager = layoutManager
        ryl_view.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))

        myAdapter = FeedbackAdapter(this, feedbackItems)
        ryl_view.adapter = myAdapter

        // Clicking the row that is already selected does nothing; any other row updates
        // selectedIndex and rebinds the whole list.
        myAdapter.setOnItemClick{view,index ->
            if(index != selectedIndex){
                selectedIndex = index
                myAdapter.notifyDataSetChanged()
            }
        }

        btCommit.setOnClickListener {
            onCommit()
        }
    }

    fun onCommit() {
        var params : HttpParams = HttpParams()
        params.put("nodeid",nodeid)
        // The text of the chosen item is sent, not its position; index 2 sends the third string of
        // R.array.feedback_items.
        params.put("content",feedbackItems[selectedIndex])
        // The URL is the base URL plus the feedback path; the request is tagged with this
        // activity, and DialogCallback is given the activity.
        OkGo.post<SimpleResult>(UrlConfig.getBaseUrl() + UrlConfig.FEEDBACK_URL)
            .tag(this)
            .params(params)
            .execute(object : DialogCallback<SimpleResult>(this) {
                // super.onError runs before the toast; a message without "@" or a missing
                // exception gives an empty toast, while "500@Busy" shows "Busy".
                override fun onError(response: Response<SimpleResult>?) {
                    super.onError(response)
                    // Server errors carry the user-facing text after the "@" separator
                    Toast.makeText(this@FeedbackActivity, response?.exception?.message?.split("@")?.getOrNull(1) ?: "", Toast.LENGTH_SHORT).show()
                }

                // The screen closes on any successful response; the SimpleResult body is not read.
                override fun onSuccess(response: Response<SimpleResult>?) {
                    this@FeedbackActivity.finish()
                }
            })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra becomes the string "null" instead of failing, so nodeid is always set
        // before onCommit can run.
        nodeid = intent.getStringExtra("nodeid").toString()
        // Must follow setContentView, because initView looks up views in that layout.
        initView()

    }

    /**
     * If the superclass does not handle up navigation, the activity finishes itself; true is
     * returned either way.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (!super.onSupportNavigateUp()) finish()
        return true
    }
}
