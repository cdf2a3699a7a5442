package com.dortevex.soundcore.spplink.service.auth
