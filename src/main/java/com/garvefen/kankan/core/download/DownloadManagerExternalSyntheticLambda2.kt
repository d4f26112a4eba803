package com.garvefen.kankan.core.download
