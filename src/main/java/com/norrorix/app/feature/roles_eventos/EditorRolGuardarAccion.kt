package com.norrorix.app.feature.roles_eventos
