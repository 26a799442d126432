package com.mivarex.forum.data.source

// no data change in remote pkgData source
class RemoteDataNotChangeException :
    DataSourceException("Data not change in remote pkgData source")
