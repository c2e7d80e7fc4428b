package com.melnevio.data
