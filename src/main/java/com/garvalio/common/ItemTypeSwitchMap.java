package com.garvalio.common;
