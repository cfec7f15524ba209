package com.obvatro.component
