package rhen.taxiandroid.ngui

import android.app.Activity

class frmBlockByState : Activity()
