package com.drabeza.android.potsdam.business.processor;

public class PotsdamMediaUploadUtils {

}
