package com.mivarex.forum.data.source

// no data in remote pkgData source
class RemoteDataNotFoundException :
    DataSourceException("Data not found in remote pkgData source")
