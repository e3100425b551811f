package com.caldedex.orgenlampung;
