package com.mivarex.forum.data.source

// no data in local pkgData source
class LocalDataNotFoundException :
    DataSourceException("Data not found in local pkgData source")
