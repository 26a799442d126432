/*
 * Lets the user pick a forum, and when it has one, a section category, then returns the choice
 * through setResult. onCreate sets up the toolbar, builds the adapter in setupList and then calls
 * fetchData. fetchData loads the forums on the io scheduler and hands them to the adapter on the
 * main thread. Tapping a forum with a non-empty classlist opens showListAlertDialog; any other
 * forum finishes at once with fid and block_name. If the launching intent carries BLOCK_FID, the
 * dialog for that forum opens as soon as the data arrives.
 */
package com.mivarex.forum.post

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.SectionData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_post_category.*

class PostCategoryActivity : BaseActivity() {
    val TAG = "PostCategoryActivity"

    var view: View? = null
    lateinit var adapter: CategoriesAdapter
    lateinit var layoutManager: RecyclerView.LayoutManager
    private var sectionCategoryDialog: androidx.appcompat.app.AlertDialog? = null
    // Sections the dialog offers. They come either from the tapped forum's classlist or from the
    // preselected fid lookup.
    private var name_list: List<SectionData> = emptyList()
    private var fid = 0
    private var name = ""
    // Result for the path without a category. The dialog path writes into and returns the
    // launching intent instead.
    private val mIntent = Intent()
    private final val ERROR_CODE = -1
    // Kept so that onDestroy can dispose of a load that is still running.
    private var forumsDisposable: Disposable? = null

    private fun fetchData() {
        forumsDisposable = App.forumRepository.getForums(null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    adapter.setData(it)
                    // A block preselected by the caller goes straight to its category dialog
                    if (intent.getIntExtra(Util.BLOCK_FID, ERROR_CODE) != ERROR_CODE) {
                        fid = intent.getIntExtra(Util.BLOCK_FID, ERROR_CODE)
                        name = intent.getStringExtra(Util.BLOCK_NAME) ?: ""
                        // Scans every forum of every category, so the last match wins. If nothing
                        // matches, name_list keeps its previous value, which is empty at first.
                        it.forEach{ it ->
                            it.forums.forEach{
                                if(it.fid == fid) {
                                    name_list = it.classlist
                                }
                            }
                        }
                        showListAlertDialog()
                    }
                },
                Consumer {
                    // A failed load is only logged, and the list stays empty.
                    Log.e(TAG, it.message)
                }
            )
    }


    // Returns mIntent with whatever extras the forum listener has put in it so far.
    private fun postBlock() {
        setResult(Activity.RESULT_OK, mIntent)
        finish()
    }

    private fun setupList(fromInsertSharkCode: Boolean) {
        Log.d(TAG, "setupList: $fromInsertSharkCode")

        layoutManager = LinearLayoutManager(this)
        val boardsRV = findViewById<RecyclerView>(R.id.boardsRV)
        boardsRV.layoutManager = layoutManager

        adapter = CategoriesAdapter(this, fromInsertSharkCode) {
            fid = it.fid
            name = it.name
            // The extras are written before the path is chosen, so the result from postBlock
            // already holds this forum.
            mIntent.putExtra("fid", it.fid)
            mIntent.putExtra("block_name", it.name)
            if (it.classlist != null && !it.classlist.isEmpty()) {
                name_list = it.classlist
                Log.i(TAG, "classlist length is ${it.classlist.size} ==========> ")
                showListAlertDialog()
            } else {
                postBlock()
            }
            // Redraws the rows so that the ForumCardAdapter highlights the card for the newly
            // stored mFid.
            adapter.notifyDataSetChanged()
        }
        boardsRV.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Util.setStatusbarTransparent(this)

        setContentView(R.layout.activity_post_category)
        id_postCategoryToolbar.title = ""
        setSupportActionBar(id_postCategoryToolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        val customToolbar = findViewById<Toolbar>(R.id.id_postCategoryToolbar)
        Util.initCustomToolbarBackRes(customToolbar)
        id_postCategoryToolbar.setNavigationOnClickListener { onBackPressed() }

        id_post_block_ok.isEnabled = false
        id_post_block_ok.setOnClickListener {
            postBlock()
        }

        // With the extra missing this is false, and every category row is enabled.
        setupList(intent.getBooleanExtra(Util.FROM_INSERT_CODE, false))
        // Must follow setupList, because the success callback uses the lateinit adapter.
        fetchData()
    }


    // Builds two arrays indexed alike from name_list, one of names and one of typeids, so the
    // picked index `which` points at both. Example: name_list [A(typeid 3), B(typeid 8)]; picking
    // B returns "B" and 8 together with the stored fid and name.
    fun showListAlertDialog(){
        val itemName = arrayOfNulls<String>(name_list.size)
        for(index in name_list.indices){
            itemName[index] = name_list[index].name
        }
        val itemTypeId = arrayOfNulls<Int>(name_list.size)
        for(index in name_list.indices){
            itemTypeId[index] = name_list[index].typeid
        }
        val ListDialogBuilder = AlertDialog.Builder(this)
        ListDialogBuilder.setTitle(R.string.post_section_category_hint)
        ListDialogBuilder.setItems(itemName) { dialog, which ->
            intent.putExtra("fid", fid)
            intent.putExtra("block_name", name)
            intent.putExtra("category_list_name", itemName[which])
            intent.putExtra("category_list_type", itemTypeId[which]!!)
            setResult(Activity.RESULT_OK, intent)
            sectionCategoryDialog!!.dismiss()
            finish()
        }
        sectionCategoryDialog = ListDialogBuilder.create()
        sectionCategoryDialog!!.show()
    }

    override fun onDestroy() {
        // Disposing stops the load's callback from reaching the adapter or opening a dialog after
        // the activity is gone.
        forumsDisposable?.dispose()
        super.onDestroy()
    }

    companion object {
        var REQUEST_FORUM_ID = 3000
    }
}
