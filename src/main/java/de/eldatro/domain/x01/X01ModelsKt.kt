package de.eldatro.domain.x01
