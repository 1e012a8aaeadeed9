package com.norrorix.app.feature.cotizaciones
