/*
 * Shows stored capture-history records in a RecyclerView, one row per record with its capture time
 * and the photo read from its saved file path. The list is a Realm query result held as a nullable
 * field. A null list counts as empty, so a new adapter shows nothing until updateIntrudersList
 * supplies a result. That call swaps the whole result set and rebinds every row.
 */
package com.dorlerix.applock.adapter.intruders

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorlerix.hiddeneye.R
import com.dorlerix.hiddeneye.entities.CapturedImageHistory

import io.realm.RealmResults

import java.io.File

class IntruderAdapter(
    private var mIntrudersList: RealmResults<CapturedImageHistory>?,
    val context: Context
) : RecyclerView.Adapter<IntruderAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IntruderAdapter.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val listItems = inflater.inflate(R.layout.intruders_details_row,parent, false)
        return ViewHolder(listItems)
    }

    override fun getItemCount(): Int {
        // A null or empty list gives 0 rows, so the RecyclerView draws nothing and
        // onBindViewHolder is not reached.
        if (mIntrudersList!=null &&mIntrudersList!!.size > 0)
            return mIntrudersList!!.size
        else return 0
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val intruderTime: TextView = view.findViewById(R.id.time_intruder_row);
        val intruderPhoto: ImageView =view.findViewById(R.id.ivIntruderPhotorow)
    }

    override fun onBindViewHolder(holder: IntruderAdapter.ViewHolder, position: Int) {
        var intruder:CapturedImageHistory? = null
        if (mIntrudersList!=null){
            intruder=  mIntrudersList!![holder.adapterPosition]
        }
        // The time label is the record's getmCurrenTime value turned into text and prefixed with
        // "At ".
        holder.intruderTime.text = "At ${mIntrudersList?.get(holder.adapterPosition)?.getmCurrenTime().toString()}"

        val f = File(intruder?.getmPhotoPath())
        // The ImageView is loaded only when the file at the record's photo path exists on disk.
        if (f.exists()) {
            holder.intruderPhoto.setImageURI(Uri.fromFile(f))
        }
    }

    fun updateIntrudersList(result: RealmResults<CapturedImageHistory>) {
        this.mIntrudersList = result
        // The result set is replaced as a whole, so no finer-grained change can be reported and
        // every row is rebound.
        notifyDataSetChanged()
    }
}
