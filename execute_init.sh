#!/bin/sh
# Run by filters.SimulationHelper's poller from the working directory, right after it has appended
# the files of ./Data/Init to ./Data/Temp/initCumulativeInfo.log: hands the cumulative file to the
# agent, which reads ./initCumulativeInfo.log, and empties ./Data/Init so that the next poll
# appends only new files.
cp ./Data/Temp/initCumulativeInfo.log ./initCumulativeInfo.log
rm -f ./Data/Init/*
