/*
 * Shows a bottom-anchored permission-explanation dialog that cannot be cancelled, with a nested
 * RecyclerView adapter rendering its list of five permission rows. onCreate inflates the layout
 * and then calls init, which must run after setContentView because it looks up the views and
 * assigns the lateinit fields that BtnClick later reads. getPermissionList builds PermissionBean
 * rows from string and mipmap resources, and PermissionAdapter binds each bean to an inflated item
 * view. The agreement line is built as HTML with two tappable links. Confirm only dismisses the
 * dialog, while cancel ends the whole process.
 */
package com.mivarex.forum.common

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import de.hdodenhof.circleimageview.CircleImageView

class GetPermissionDialog(context: Context) : AlertDialog(context) {
    lateinit var rvPermissionList: RecyclerView
    lateinit var btnConfirm: Button
    lateinit var btnCancel: Button
    lateinit var txtAgreement: TextView

    /**
     * Both listeners report the click to the tracking helper before acting. Cancel calls
     * System.exit(0), so declining stops the app process rather than just closing the dialog.
     */
    private fun BtnClick() {
        btnCancel.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it);
            System.exit(0)
        }
        btnConfirm.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it);
            dismiss()
        }
    }

    /**
     * The order of the adds below fixes the row order on screen: phone, camera, audio, storage,
     * location. Each bean pairs an icon resource id with a title and a message read from string
     * resources.
     */
    private fun getPermissionList(): List<PermissionBean> {
        val permissionBeanList = ArrayList<PermissionBean>()
        val pbPhone = PermissionBean(R.mipmap.perm_phone_icon,
                context.getString(R.string.permission_call_title),
                context.getString(R.string.permission_call_message))
        val pbCamera = PermissionBean(R.mipmap.perm_camera_icon,
                context.getString(R.string.permission_camera_title),
                context.getString(R.string.permission_camera_message))
        val pbAudio = PermissionBean(R.mipmap.perm_audio_icon,
                context.getString(R.string.permission_audio_title),
                context.getString(R.string.permission_audio_message))
        val pbStorage = PermissionBean(R.mipmap.perm_storage_icon,
                context.getString(R.string.permission_storage_title),
                context.getString(R.string.permission_storage_message))
        val pbLocation = PermissionBean(R.mipmap.perm_location_icon,
                context.getString(R.string.permission_location_title),
                context.getString(R.string.permission_location_message))
        permissionBeanList.add(pbPhone)
        permissionBeanList.add(pbCamera)
        permissionBeanList.add(pbAudio)
        permissionBeanList.add(pbStorage)
        permissionBeanList.add(pbLocation)
        return permissionBeanList
    }

    private fun init() {
        // The window exists once onCreate has run; the !! throws if it is null.
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        // A transparent background, MATCH_PARENT width and WRAP_CONTENT height let the layout's
        // own shape span the full screen width at the bottom edge.
        window.setBackgroundDrawableResource(R.color.transparent)
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = params
        // With cancelable set to false, neither back presses nor outside touches close the dialog,
        // so the user must tap one of the two buttons.
        setCancelable(false)
        rvPermissionList = findViewById(R.id.rvPermissionList)
        btnConfirm = findViewById(R.id.btnConfirm)
        btnCancel = findViewById(R.id.btnCancel)
        txtAgreement = findViewById(R.id.txtAgreement)
        // The localized lead-in is followed by two anchor tags joined by a connector word, and
        // Html.fromHtml turns the anchors into link spans.
        val agreement = context.getString(R.string.permission_agreement) +
                "<a href=\"http://bbs.forum.example/pages/protocol.html\">" + "《用户协议》" + "</a>" +
                "与" +
                "<a href=\"http://bbs.forum.example/pages/privacy.html\">" + "《隐私政策》" + "</a>"
        txtAgreement.text = Html.fromHtml(agreement)
        // Without LinkMovementMethod the link spans would render but not respond to taps.
        txtAgreement.movementMethod = LinkMovementMethod.getInstance()
        val permissionAdapter = PermissionAdapter(context, getPermissionList())
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvPermissionList.layoutManager = layoutManager
        rvPermissionList.adapter = permissionAdapter

        // Listeners are attached last because BtnClick reads the lateinit buttons, which would
        // throw if accessed before the findViewById assignments above.
        BtnClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_get_permission)
        init()
    }

    /**
     * The image field is a drawable resource id, which the adapter sets as the item's background.
     */
    class PermissionBean(val image: Int, val name: String, val message: String)

    class PermissionAdapter(private val context: Context, private val data: List<PermissionBean>) : RecyclerView.Adapter<PermissionAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The holder views are nullable, so a missing id in item_permission skips that field
            // instead of crashing.
            holder.name?.text = data[position].name
            holder.message?.text = data[position].message
            holder.ivPermissionImage?.setBackgroundResource(data[position].image)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Passing false for attachToRoot lets RecyclerView add the view itself while the view
            // still takes the parent's layout params.
            val view = LayoutInflater.from(context).inflate(R.layout.item_permission, parent, false)
            return ViewHolder(view)
        }

        /**
         * Looks up the three item views once at construction, so binding only sets text and a
         * background.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var name: TextView? = null
            var message: TextView? = null
            var ivPermissionImage: CircleImageView? = null

            init {
                name = itemView.findViewById(R.id.txtPermissionName)
                message = itemView.findViewById(R.id.txtPermissionMessage)
                ivPermissionImage = itemView.findViewById(R.id.ivPermissionImage)
            }
        }
    }
}
