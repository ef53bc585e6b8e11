package dev.calvelor.nzb720.service.arr
