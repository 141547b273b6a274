/*
 * Edits an electricity meter's area. The back button closes the screen. The area row, its icon and
 * its text all open a bottom sheet listing electricAreas. Picking an entry writes its label into
 * tv_electric_meter_area.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.view.BottomDialog

import kotlinx.android.synthetic.main.activity_edit_electric_meter_layout.*

/**
 *  编辑电表界面
 */
class EditElectricMeterActivity : BaseActivity(), View.OnClickListener {

    // Fixed choices offered in the area sheet; the list position is not stored, only the chosen
    // label.
    private val electricAreas: List<String> = listOf("公共", "楼道", "101")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_electric_meter_layout)

        tv_edit_electric_meter_commit.setOnClickListener(this) //提交修改
        rl_electric_meter_area.setOnClickListener(this)
        iv_electric_meter_area .setOnClickListener(this)
        tv_electric_meter_area.setOnClickListener(this)
        iv_edit_electric_meter_back.setOnClickListener(this)
    }


    override fun onClick(v: View) {
        if(v == iv_edit_electric_meter_back){
            finish()
        }else if(v ==  tv_edit_electric_meter_commit ){
            // TODO: 修改电表提交
        }else if(v ==  rl_electric_meter_area || v == iv_electric_meter_area || v == tv_electric_meter_area ){
            // Three overlapping views share one handler so a tap anywhere on the area row opens
            // the same sheet.
            showSheetDialog(electricAreas, tv_electric_meter_area)
        }
    }


    /**
     *  显示底部dialog
     */
    private fun showSheetDialog(list: List<String>, tv_content: TextView) {
        val mBottomDialog = BottomDialog(this@EditElectricMeterActivity, 0, true)
        val view1 = LayoutInflater.from(this@EditElectricMeterActivity).inflate(R.layout.bottom_layout, null, false)
        mBottomDialog.setContentView(view1)
        view1.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { mBottomDialog.cancel() }
        val lvContent = view1.findViewById<ListView>(R.id.lv_bottom)
        lvContent.adapter = CommonAdapter(this@EditElectricMeterActivity, list)
        // Choosing an entry closes the sheet first, then writes the label; the selection lives
        // only in the text view, with no field recording it.
        lvContent.setOnItemClickListener { parent, view, position, id ->
            mBottomDialog.cancel()
            tv_content.text = list.get(position)

        }

        mBottomDialog.show()
    }



}
