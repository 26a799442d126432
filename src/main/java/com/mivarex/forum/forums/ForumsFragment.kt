/*
 * Hosts the forum-categories screen. onCreateView finds the views and configures the
 * LoadingLayout, onViewCreated attaches a ForumsAdapter, and onActivityCreated starts the first
 * load. fetchData can only run after both, because it uses the lateinit loading and mAdapter
 * fields. It subscribes to App.forumRepository.getForums and switches the LoadingLayout between
 * loading, content and error; the retry button runs it again. The one subscription lives in
 * forumsDisposable and is disposed on each new fetch and when the view is destroyed.
 */
package com.mivarex.forum.forums

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.common.BaseFragment
import ezy.ui.layout.LoadingLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ForumsFragment: BaseFragment() {
	val TAG = "ForumsFragment"

	lateinit var toolbarTitle: TextView
	lateinit var boardsRV: RecyclerView
	lateinit var mainToolbar: Toolbar

	lateinit var mLayoutManager: LinearLayoutManager
	lateinit var mAdapter: ForumsAdapter
	lateinit var loading: LoadingLayout

    /**
     * lastVisibleState is the previous hint; currentVisibleState changes only when the hint flips.
     */
    private var lastVisibleState = false
    private var currentVisibleState = false
    private var forumsDisposable: Disposable? = null

	/**
	 * Runs only while attached to an activity. It shows content before any data exists; fetchData
	 * switches to the spinner right after.
	 */
	private fun setupList() {
		activity?.let {
			loading.showContent()

			mLayoutManager = LinearLayoutManager(context)
			boardsRV.layoutManager = mLayoutManager
			mAdapter = ForumsAdapter(it)
			boardsRV.adapter = mAdapter
			ViewCompat.setNestedScrollingEnabled(boardsRV, false)
		}
	}

	/**
	 * Returning true marks the menu item as handled.
	 */
	private fun startSearching(): Boolean {
		App.navigator.gotoSearch(context)
		return true
	}



	/**
	 * Runs after onViewCreated, so loading and mAdapter are already set when fetchData uses them.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		fetchData()
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.menu_boards_fragment, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		var view = inflater.inflate(R.layout.fragment_boards, container, false)
		loading = view.findViewById(R.id.loading)
		loading.setError(R.layout.layout_loading_error)
		loading.setErrorText(this.getString(R.string.load_error))
        loading.setTextColor(context!!.getColor(R.color.title_text))
		loading.setRetryText(this.getString(R.string.load_refresh))
		// Retry shows the spinner, which stays until the request returns.
		loading.setRetryListener {
			BsAutoTrackHelper.trackViewOnClick(it)
			loading.showLoading()
			refreshView()
		}

		var drawable = resources.getDrawable(R.drawable.bg_load_error)
		loading.setButtonBackground(drawable)

		boardsRV = view.findViewById(R.id.boardsRV)

		mainToolbar= view.findViewById(R.id.mainToolbar)
		toolbarTitle= view.findViewById(R.id.toolbarTitle)

		return view
	}

	/**
	 * The search item is consumed here; any other item goes to the superclass.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		BsAutoTrackHelper.trackViewOnClick(this,item)
		when (item.itemId) {
			R.id.menu_search -> { return startSearching() }
			else -> return super.onOptionsItemSelected(item)
		}
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		setupList()
	}

	/**
	 * Disposing stops a pending result from touching views that no longer exist.
	 */
	override fun onDestroyView() {
		forumsDisposable?.dispose()
		forumsDisposable = null
		super.onDestroyView()
	}

    fun refreshView() {
        fetchData()
    }

	/**
	 * Acts only on transitions. For example, the hints true then true set currentVisibleState
	 * once; a later false clears it. lastVisibleState is updated on every call.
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
		lastVisibleState = isVisibleToUser
	}

	/**
	 * Clears the activity title so only toolbarTitle shows text. setHasOptionsMenu leads to
	 * onCreateOptionsMenu, which inflates the search menu.
	 */
	override fun updateToolbar() {
		Log.d(TAG, "updateToolbar")
		if (activity != null) {
			(activity as AppCompatActivity).setSupportActionBar(mainToolbar)
			(activity as AppCompatActivity).title = ""
			toolbarTitle.text = this.getString(R.string.menu_boards)
			setHasOptionsMenu(true)

		}
	}

    /**
     * The spinner is shown while the request runs. Results are delivered on the main thread, where
     * success fills the adapter and an error switches to the error view.
     */
    private fun fetchData() {
        loading.showLoading()
        // Any earlier request is disposed first, so a rapid retry delivers only the newest result.
        forumsDisposable?.dispose()
        // The work runs on the io scheduler, and results are observed on the main thread so the
        // views can be updated.
        forumsDisposable = App.forumRepository.getForums(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading.showContent()
                    mAdapter.setData(it)
                }, {
                    it.printStackTrace()
					loading.showError()
                })

    }
}
