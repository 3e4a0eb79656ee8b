package rhen.taxiandroid.ngui

import android.app.Activity

class frmStoyanList : Activity()
