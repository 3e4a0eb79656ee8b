package rhen.taxiandroid.protocol.tariff

class TaxometrTariff
