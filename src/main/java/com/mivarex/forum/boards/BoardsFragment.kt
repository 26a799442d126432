/*
 * Shows the forum's board list in a RecyclerView and loads it through an RxJava request to the
 * repository. onCreateView binds the views and wires a tap-to-retry error layout. onViewCreated
 * builds the layout manager and adapter, and onActivityCreated then starts the first load, so the
 * adapter exists before results arrive. One Disposable holds the active request: each fetch
 * replaces it and onDestroyView releases it. The toolbar and the search menu are set up in
 * updateToolbar.
 */
package com.mivarex.forum.boards

import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.common.BaseFragment

import ezy.ui.layout.LoadingLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BoardsFragment : BaseFragment() {

  private val TAG = "BoardsFragment"

  lateinit var mAdapter : BoardsAdapter
  lateinit var mLayoutManager: LinearLayoutManager

  lateinit var boardsRV: RecyclerView
  lateinit var loading: LoadingLayout
  /**
   * Last value passed to setUserVisibleHint. It starts false, so a first call with false changes
   * nothing.
   */
  private var lastVisibleState = false

  private var currentVisibleState = false

  /**
   * The board request in flight. Each fetchData call replaces it, and it is null before the first
   * load and after the view is destroyed.
   */
  private var boardsDisposable: Disposable? = null

  lateinit var mainToolbar : Toolbar
  lateinit var toolbarTitle: TextView


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.fragment_boards, container, false)
    loading = rootView!!.findViewById(R.id.loading)
    loading.setError(R.layout.part_error_layout)
    loading.errorText = getString(R.string.tap_to_load)
    // Retry switches back to the content view before fetching again, so a second failure shows the
    // error layout again.
    loading.setRetryListener {
      loading.showContent()
      fetchData()
    }
    boardsRV = rootView.findViewById(R.id.boardsRV)
    mainToolbar = rootView.findViewById(R.id.mainToolbar)
    toolbarTitle = rootView.findViewById(R.id.toolbarTitle)
    return rootView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    setupList()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    fetchData()
  }

  /**
   * Only changes of visibility update currentVisibleState: false then true sets it true, true then
   * false sets it false, and repeated equal values leave it as it is.
   */
  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    Log.d(TAG, "setUserVisibleHint-" + isVisibleToUser)
    if (!isVisibleToUser && lastVisibleState) {
      Log.d(TAG, "frag stop")
      currentVisibleState = false
    }

    if (isVisibleToUser && !lastVisibleState) {
      Log.d(TAG, "frag visible")
      currentVisibleState = true
    }

    this.lastVisibleState = isVisibleToUser
  }

  override fun onDestroyView() {
    // Disposing here keeps a pending result from reaching the adapter or the loading layout after
    // their views are gone.
    boardsDisposable?.dispose()
    boardsDisposable = null
    super.onDestroyView()
  }

  override fun updateToolbar() {

    Log.d(TAG, "updateToolbar")
    // The action bar title is blanked so only toolbarTitle shows the boards label.
    // setHasOptionsMenu makes the host call onCreateOptionsMenu, which adds menu_main.
    if (activity != null) {
      (activity!! as AppCompatActivity).setSupportActionBar(mainToolbar)
      (activity!! as AppCompatActivity).title = ""
      toolbarTitle.text = getString(R.string.boards)
      setHasOptionsMenu(true)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    inflater?.inflate(R.menu.menu_main, menu)
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // A null item gives a null id and falls through to the superclass. The search item returns
    // true to mark the event handled.
    return when (item?.itemId) {
      R.id.menu_search -> startSearching()
      else -> super.onOptionsItemSelected(item)
    }
  }

  private fun startSearching(): Boolean {
    App.navigator.gotoSearch(context)
    return true
  }

  private fun fetchData() {
    // Disposing the earlier request first keeps a retry from leaving two subscriptions that both
    // write into the adapter.
    boardsDisposable?.dispose()
    // Loading runs on the IO scheduler and results come back on the main thread, where the adapter
    // and the error view can be touched. The success callback relies on mAdapter having been
    // assigned in setupList.
    boardsDisposable = App.forumRepository.getBoards()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          mAdapter.setData(it)
        }, {
          it.printStackTrace()
          loading.showError()
        })

  }

  private fun setupList() {


    val activity = activity
    // Inside run, this is the activity, and BoardsAdapter receives it. The layout manager takes
    // the fragment's context explicitly instead.
    activity?.run {


      loading.showContent()
      mLayoutManager = LinearLayoutManager(this@BoardsFragment.context)
      boardsRV.layoutManager = mLayoutManager
      mAdapter = BoardsAdapter(this)


      boardsRV.adapter = mAdapter


      ViewCompat.setNestedScrollingEnabled(boardsRV, false)
    }

  }
}
