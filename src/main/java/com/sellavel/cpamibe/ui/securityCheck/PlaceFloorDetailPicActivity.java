package com.sellavel.cpamibe.ui.securityCheck;

import com.sellavel.cpamibe.ui.common.CustomActivity;

public class PlaceFloorDetailPicActivity extends CustomActivity {
}
