package rhen.taxiandroid.system

class FileStorage(val dir: String)
