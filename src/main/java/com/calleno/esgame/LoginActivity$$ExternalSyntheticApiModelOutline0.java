package com.calleno.esgame;
